/*
 * Cancels the reminder's scheduled notification, removes it from CalendarDataStorage by calendar
 * and reminder id, then clears pendingDelete to null.
 */
package com.example.calendarapp.core.ui.screens.reminders

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.notifications.ReminderScheduler

suspend internal fun deleteReminderAndClearPending(
    context: Context,
    item: DisplayReminder,
    pendingDelete: MutableState<DisplayReminder?>
) {
    ReminderScheduler.cancelReminder(
        context = context,
        calendarId = item.calendarId,
        reminderId = item.reminder.id
    )
    CalendarDataStorage.removeReminder(context, item.calendarId, item.reminder.id)
    // This runs only after both calls return, so if either throws, pendingDelete keeps the item.
    pendingDelete.value = null
}
