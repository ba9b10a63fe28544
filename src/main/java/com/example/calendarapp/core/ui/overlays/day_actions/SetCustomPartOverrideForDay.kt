/*
 * Passes a day's custom part override for one work calendar straight to storage. No Compose state
 * is updated here, so callers refresh their own view.
 */
package com.example.calendarapp.core.ui.overlays.day_actions

import android.content.Context
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.models_calendar.WorkCalendar
import java.time.LocalDate

internal suspend fun setCustomPartOverrideForDay(
    context: Context,
    work: WorkCalendar,
    selectedDate: LocalDate,
    nextOverride: Int?
) {
    CalendarDataStorage.setWorkCustomPartOverride(context, work.id, selectedDate, nextOverride)
}
