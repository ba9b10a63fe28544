/*
 * Shows a snackbar hint about marking period start days, but only for calendars that track
 * periods: a FemaleCalendar, or an IntimateCalendar with showPeriods on. If the calendar has no
 * recorded factual days, it shows a long, dismissible prompt to mark the last period start, then
 * returns. Otherwise it asks PredictedDaysCalculator for this year's predicted days. Only when
 * today is one of them does it show a short prompt and schedule a notification through
 * NotificationScheduler.
 */
package com.example.calendarapp.core.models_calendar.female_logic

import android.content.Context
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.models_calendar.BaseCalendar
import com.example.calendarapp.core.models_calendar.FemaleCalendar
import com.example.calendarapp.core.models_calendar.IntimateCalendar
import com.example.calendarapp.core.notifications.NotificationScheduler
import kotlinx.coroutines.delay
import java.time.LocalDate

object FemaleCalendarHint {
    suspend fun showIfNoFactualPeriods(
        context: Context,
        snackbarHostState: SnackbarHostState,
        calendar: BaseCalendar
    ) {
        val isFemale = calendar is FemaleCalendar
        val isPeriodsEnabledForIntimate = (calendar as? IntimateCalendar)?.showPeriods == true

        // Any other calendar type, or an intimate calendar with periods hidden, gets no hint and
        // no notification.
        if (!isFemale && !isPeriodsEnabledForIntimate) return

        val factualDays = CalendarDataStorage.getFactualDays(context, calendar.id)
        val today = LocalDate.now()

        if (factualDays.isEmpty()) {
            snackbarHostState.showSnackbar(
                "Зажмите день, когда начались последние месячные, и нажмите «Добавить первый день месячных».",
                withDismissAction = true,
                duration = SnackbarDuration.Long
            )
            delay(10_000)
            snackbarHostState.currentSnackbarData?.dismiss()
            return
        } else {
            // The prediction covers only today's year, which is enough here because the check
            // below looks only at today.
            val predicted = PredictedDaysCalculator.calculatePredictedDays(
                context = context,
                calendar = calendar,
                today = today,
                displayYear = today.year
            )
            if (!predicted.contains(today)) return
            snackbarHostState.showSnackbar(
                "Зажмите день, когда начнутся месячные, и нажмите «Добавить первый день месячных».",
                duration = SnackbarDuration.Short
            )
        }

        // Both earlier branches return, so scheduling happens only after the short prompt for a
        // predicted day.
        NotificationScheduler.scheduleNotification(context, calendar.id)
    }
}
