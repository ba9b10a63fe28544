/*
 * Stores a holiday with the given title on one date of the calendar and calls onClose only after
 * the suspending write returns, so onClose is skipped if the write throws.
 */
package com.example.calendarapp.core.ui.overlays

import android.content.Context
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.models_calendar.BaseCalendar
import java.time.LocalDate

suspend fun setHolidayAndClose(
    context: Context,
    calendar: BaseCalendar,
    eventDate: LocalDate,
    title: String,
    onClose: () -> Unit
) {
    CalendarDataStorage.setHoliday(context, calendar.id, eventDate, title)
    onClose()
}
