/*
 * Stores a per-day work hour count for one work calendar only when it differs from that day's
 * default. A value equal to the default clears both the stored override and the state instead.
 */
package com.example.calendarapp.core.ui.overlays.day_actions

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.models_calendar.WorkCalendar
import java.time.LocalDate

internal suspend fun applyWorkHoursChange(
    newValue: Int,
    dayDefaultWorkHours: Int,
    context: Context,
    work: WorkCalendar,
    selectedDate: LocalDate,
    workHoursOverride: MutableState<Int?>
) {
    // Example: with a default of 8, a new value of 8 sets the state to null and clears storage,
    // while 6 stores 6.
    if (newValue == dayDefaultWorkHours) {
        workHoursOverride.value = null
        CalendarDataStorage.clearWorkWorkHoursOverride(context, work.id, selectedDate)
    } else {
        workHoursOverride.value = newValue
        CalendarDataStorage.setWorkWorkHoursOverride(context, work.id, selectedDate, newValue)
    }
}
