/*
 * Stores a birthday under the given name on one date of the calendar, then calls onClose once the
 * suspending write returns.
 */
package com.example.calendarapp.core.ui.overlays

import android.content.Context
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.models_calendar.BaseCalendar
import java.time.LocalDate

suspend fun setBirthdayAndClose(
    context: Context,
    calendar: BaseCalendar,
    eventDate: LocalDate,
    name: String,
    onClose: () -> Unit
) {
    CalendarDataStorage.setBirthday(context, calendar.id, eventDate, name)
    onClose()
}
