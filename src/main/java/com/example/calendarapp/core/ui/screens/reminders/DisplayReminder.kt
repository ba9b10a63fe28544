package com.example.calendarapp.core.ui.screens.reminders

import com.example.calendarapp.core.data.CalendarDataStorage
import java.time.LocalDateTime

/**
 * A reminder as listed on the reminders screen, with the calendar it belongs to and its next
 * trigger (null when it will not fire again).
 */
internal data class DisplayReminder(
    val calendarId: String,
    val calendarTitle: String,
    val calendarActiveTile: String,
    val reminder: CalendarDataStorage.Reminder,
    val nextTrigger: LocalDateTime?,
) {
    // Reminder ids are unique within a calendar only.
    val key: String get() = "$calendarId|${reminder.id}"
}

/** Which reminders the bulk delete of the screen's menu removes. */
internal enum class ReminderBulkDeleteMode { All, Past }
