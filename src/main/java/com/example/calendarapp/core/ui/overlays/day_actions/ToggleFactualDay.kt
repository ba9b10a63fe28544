/*
 * Asks storage to toggle the date as a factual day for the calendar id, then calls onClose once
 * that call returns.
 */
package com.example.calendarapp.core.ui.overlays.day_actions

import android.content.Context
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.models_calendar.BaseCalendar
import java.time.LocalDate

internal suspend fun toggleFactualDay(
    context: Context,
    calendar: BaseCalendar,
        date: LocalDate,
    onClose: () -> Unit
) {
    CalendarDataStorage.toggleFactualDay(context, calendar.id, date)
    onClose()
}
