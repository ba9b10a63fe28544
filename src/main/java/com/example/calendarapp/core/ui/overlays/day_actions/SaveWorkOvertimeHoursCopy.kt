/*
 * Writes a day's overtime hours for a work calendar through
 * CalendarDataStorage.setWorkOvertimeHours, keyed by the calendar id and the selected date,
 * leaving UI state untouched.
 */
package com.example.calendarapp.core.ui.overlays.day_actions

import android.content.Context
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.models_calendar.WorkCalendar
import java.time.LocalDate

internal suspend fun saveWorkOvertimeHoursCopy(
    context: Context,
    work: WorkCalendar,
    selectedDate: LocalDate,
    newValue: Int
) {
    CalendarDataStorage.setWorkOvertimeHours(
        context = context,
        calendarId = work.id,
        date = selectedDate,
        value = newValue
    )
}
