/*
 * Saves a reminder for the calendar and then schedules it, then calls onClose; unlike the editor
 * variant, it changes no visibility state.
 */
package com.example.calendarapp.core.ui.overlays

import android.content.Context
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.models_calendar.BaseCalendar
import com.example.calendarapp.core.notifications.ReminderScheduler

suspend fun upsertReminderAndSchedule(
    context: Context,
    calendar: BaseCalendar,
    reminder: CalendarDataStorage.Reminder,
    onClose: () -> Unit
) {
    val saved = CalendarDataStorage.upsertReminder(context, calendar.id, reminder)
    // Scheduling uses the reminder returned from storage, not the argument.
    ReminderScheduler.scheduleReminder(context, calendar.id, saved)
    onClose()
}
