/*
 * Stores a factual period start and its length for the calendar, then calls onClose; if the
 * storage call throws, onClose is not reached.
 */
package com.example.calendarapp.core.ui.overlays.day_actions

import android.content.Context
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.models_calendar.BaseCalendar
import java.time.LocalDate

internal suspend fun setFactualPeriodStart(
    context: Context,
    calendar: BaseCalendar,
    date: LocalDate,
        periodLength: Int,
    onClose: () -> Unit
) {
    CalendarDataStorage.setFactualPeriodStart(context, calendar, date, periodLength)
    onClose()
}
