/*
 * Upserts the edited reminder into item's calendar and schedules a notification for the stored
 * reminder, then clears editingReminder to null.
 */
package com.example.calendarapp.core.ui.screens.reminders

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.notifications.ReminderScheduler
import com.example.calendarapp.core.ui.reminders.ReminderEditorResult

/*
* Action Helpers
*/
suspend internal fun saveEditedReminder(
    context: Context,
    item: DisplayReminder,
    result: ReminderEditorResult,
    editingReminder: MutableState<DisplayReminder?>
    )
{
    val updated = CalendarDataStorage.upsertReminder(
        context = context,
        calendarId = item.calendarId,
        reminder = result.reminder
    )
    // This schedules updated, which is the value returned by upsertReminder, not result.reminder
    // as passed in.
    ReminderScheduler.scheduleReminder(
        context = context,
        calendarId = item.calendarId,
        reminder = updated
    )
    // It is cleared last, so the editor state stays set if saving or scheduling throws.
    editingReminder.value = null
}
