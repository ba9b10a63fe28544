/*
 * Upserts a new reminder into baseCalendar and schedules a notification for the returned reminder,
 * then sets the calendar filter to that calendar and hides the add overlay.
 */
package com.example.calendarapp.core.ui.screens.reminders

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.models_calendar.BaseCalendar
import com.example.calendarapp.core.notifications.ReminderScheduler
import com.example.calendarapp.core.ui.reminders.ReminderEditorResult

suspend internal fun saveNewReminder(
    context: Context,
    baseCalendar: BaseCalendar,
    result: ReminderEditorResult,
    activeCalendarFilterId: MutableState<String?>,
    showAddOverlay: MutableState<Boolean>
) {
    val created = CalendarDataStorage.upsertReminder(
        context = context,
        calendarId = baseCalendar.id,
        reminder = result.reminder
    )
    ReminderScheduler.scheduleReminder(context, baseCalendar.id, created)
    // The filter is assigned outright rather than toggled, so it ends on baseCalendar.id whatever
    // it held before.
    activeCalendarFilterId.value = baseCalendar.id
    showAddOverlay.value = false
}
