package com.example.calendarapp.core.ui.overlays.day_actions

import android.content.Context
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.models_calendar.WorkCalendar
import com.example.calendarapp.core.models_calendar.work_logic.WorkScheduleCalculator
import java.time.LocalDate

/**
 * Stores one shift type as the override for the selected day only, keyed by the work calendar id;
 * null clears the override.
 */
internal suspend fun setShiftOverrideForDay(
    context: Context,
    work: WorkCalendar,
    selectedDate: LocalDate,
    nextOverride: WorkScheduleCalculator.ShiftType?
) {
    CalendarDataStorage.setWorkShiftOverride(context, work.id, selectedDate, nextOverride)
}
