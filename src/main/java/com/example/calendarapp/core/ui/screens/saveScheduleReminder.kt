/*
 * Completes the schedule reminder editor. The edited reminder is stored and then scheduled for the
 * active calendar, and afterwards the editor and the schedule overlay are closed.
 */
package com.example.calendarapp.core.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.models_calendar.ScheduleCalendar
import com.example.calendarapp.core.notifications.ReminderScheduler
import com.example.calendarapp.core.ui.reminders.ReminderEditorResult
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

internal suspend fun saveScheduleReminder(context: Context, activeScheduleCalendar: ScheduleCalendar, result: ReminderEditorResult, scheduleReminderEditorVisible: MutableState<Boolean>, scope: CoroutineScope, scheduleOverlayVisible: MutableState<Boolean>, selectedDate: MutableState<LocalDate?>) {
    val savedReminder = CalendarDataStorage.upsertReminder(context = context, calendarId = activeScheduleCalendar.id, reminder = result.reminder)
    // It schedules the reminder returned by upsertReminder, not result.reminder, so the scheduled
    // reminder is the stored version.
    ReminderScheduler.scheduleReminder(context = context, calendarId = activeScheduleCalendar.id, reminder = savedReminder)
    // The editor flag is cleared here and also passed on to closeScheduleOverlay along with the
    // scope and the selected date.
    scheduleReminderEditorVisible.value = false
    closeScheduleOverlay(scope = scope, scheduleOverlayVisible = scheduleOverlayVisible, scheduleReminderEditorVisible = scheduleReminderEditorVisible, selectedDate = selectedDate)
}
