/*
 * Applies the same hours rule as the plain hours change, keeping only values that differ from the
 * day's default. When the caller passes the flag, it first writes a DAY shift override for the
 * date.
 */
package com.example.calendarapp.core.ui.overlays.day_actions

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.models_calendar.WorkCalendar
import com.example.calendarapp.core.models_calendar.work_logic.WorkScheduleCalculator
import java.time.LocalDate

internal suspend fun applyWorkHoursChangeWithShift(
    shouldMarkFreeDayAsWork: Boolean,
    context: Context,
    work: WorkCalendar,
    selectedDate: LocalDate,
    newValue: Int,
    dayDefaultWorkHours: Int,
    workHoursOverride: MutableState<Int?>
) {
    // The shift override is written before the hours step. It stays in place even when the hours
    // equal the default and their override is cleared.
    if (shouldMarkFreeDayAsWork) {
        CalendarDataStorage.setWorkShiftOverride(context, work.id, selectedDate, WorkScheduleCalculator.ShiftType.DAY)
    }
    if (newValue == dayDefaultWorkHours) {
        workHoursOverride.value = null
        CalendarDataStorage.clearWorkWorkHoursOverride(context, work.id, selectedDate)
    } else {
        workHoursOverride.value = newValue
        CalendarDataStorage.setWorkWorkHoursOverride(context, work.id, selectedDate, newValue)
    }
}
