/*
 * Shows a hint snackbar for a work calendar with a non-free schedule and no stored first work day,
 * worded by whether the schedule is custom.
 */
package com.example.calendarapp.core.models_calendar.work_logic

import android.content.Context
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.models_calendar.BaseCalendar
import com.example.calendarapp.core.models_calendar.WorkCalendar
import kotlinx.coroutines.delay

/**
 * Подсказка для рабочего календаря без первого рабочего дня:
 * показывает снекбар и скрывает его через 10 секунд.
 */
object WorkCalendarHint {
    suspend fun showIfNoFirstWorkDay(
        context: Context,
        snackbarHostState: SnackbarHostState,
        calendar: BaseCalendar
    ) {
        // Any calendar that is not a WorkCalendar ends the call with no hint.
        val workCal = calendar as? WorkCalendar ?: return
        if (WorkScheduleCalculator.isFreeSchedule(workCal)) return
        // The lookup is keyed by the calendar's id, and any non-null stored value counts as set.
        val hasFirstWorkDay = CalendarDataStorage.getWorkFirstDay(context, workCal.id) != null
        if (hasFirstWorkDay) return
        val message = if (WorkCustomScheduleCalculator.isCustomSchedule(workCal)) {
            "Зажмите день начала своего графика и нажмите «Назначить начало графика»."
        } else {
            "Зажмите день первой рабочей смены и нажмите «Добавить первый рабочий день»."
        }
        // showSnackbar suspends until the snackbar is dismissed or its duration ends, so the wait
        // below starts only after that.
        snackbarHostState.showSnackbar(
            message = message,
            withDismissAction = true,
            duration = SnackbarDuration.Long
        )
        delay(10_000)
        // Dismisses whatever snackbar is current at that moment, if any.
        snackbarHostState.currentSnackbarData?.dismiss()
    }
}
