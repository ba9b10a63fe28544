/*
 * Saves the reminder from an editor result, schedules it, and then hides the editor and calls
 * onClose.
 */
package com.example.calendarapp.core.ui.overlays

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.models_calendar.BaseCalendar
import com.example.calendarapp.core.notifications.ReminderScheduler
import com.example.calendarapp.core.ui.reminders.ReminderEditorResult

suspend fun upsertEditedReminderAndSchedule(
    context: Context,
    calendar: BaseCalendar,
    result: ReminderEditorResult,
    onClose: () -> Unit,
    showReminderEditor: MutableState<Boolean>
) {
    val saved = CalendarDataStorage.upsertReminder(context, calendar.id, result.reminder)
    // This schedules the reminder returned by upsertReminder, not result.reminder.
    ReminderScheduler.scheduleReminder(context, calendar.id, saved)
    // The flag is cleared only after saving and scheduling both return, so if either throws, the
    // editor stays shown.
    showReminderEditor.value = false
    onClose()
}
