/*
 * Upserts the reminder from an editor result into calendar storage, schedules the saved reminder,
 * then sets editingReminder to null.
 */
package com.example.calendarapp.core.ui.overlays.notes_overlay

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.notifications.ReminderScheduler
import com.example.calendarapp.core.ui.reminders.ReminderEditorResult

internal suspend fun saveReminderResult(
    context: Context,
    calendarId: String,
    result: ReminderEditorResult,
    editingReminder: MutableState<CalendarDataStorage.Reminder?>,
) {
    val saved = CalendarDataStorage.upsertReminder(
        context = context,
        calendarId = calendarId,
        reminder = result.reminder,
    )

    // Schedules the reminder returned by upsertReminder rather than result.reminder, so the
    // scheduler receives whatever the store hands back.
    ReminderScheduler.scheduleReminder(context, calendarId, saved)

    // Close the editor once the reminder is stored and scheduled.
    editingReminder.value = null
}
