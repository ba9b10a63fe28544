/*
 * Cancels each reminder's scheduled notification and removes it from CalendarDataStorage, one item
 * at a time in list order.
 */
package com.example.calendarapp.core.ui.screens.reminders

import android.content.Context

import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.notifications.ReminderScheduler

suspend internal fun deleteReminders(
    deleteList: List<DisplayReminder>,
    context: Context
) {
    // An empty list does nothing, and an exception stops the loop before any remaining items.
    deleteList.forEach { item ->
        ReminderScheduler.cancelReminder(
            context = context,
            calendarId = item.calendarId,
            reminderId = item.reminder.id
        )
        CalendarDataStorage.removeReminder(context, item.calendarId, item.reminder.id)
    }
}
