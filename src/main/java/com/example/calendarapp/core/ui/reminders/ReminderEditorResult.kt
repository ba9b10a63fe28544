/*
 * Wraps a single CalendarDataStorage.Reminder in an immutable data class.
 */
package com.example.calendarapp.core.ui.reminders

import com.example.calendarapp.core.data.CalendarDataStorage

data class ReminderEditorResult(val reminder: CalendarDataStorage.Reminder)
