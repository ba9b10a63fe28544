/*
 * Stores a birthday, either as a new entry or as a replacement for the event being edited. The old
 * entry is removed first, and the new one is written next. Events are then reloaded, the edit
 * state and overlay are cleared, and an analytics event is logged.
 */
package com.example.calendarapp.core.ui.screens.events

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.calendarapp.analytics.Analytics
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.events.HolidaySettings

import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope
import com.example.calendarapp.core.model.CalendarEvent

/**
 * Saves a birthday, replacing the event being edited, and reloads events.
 */
internal suspend fun saveBirthday(
    context: Context,
    newDate: LocalDate,
    newName: String,
    editingEvent: MutableState<CalendarEvent?>,
    scope: CoroutineScope,
    effectiveHolidaySettings: HolidaySettings,
    today: LocalDate,
    events: MutableState<List<CalendarEvent>>,
    showAddOverlay: MutableState<Boolean>
) {
    // A null value means a fresh add, so nothing is removed.
    val editing = getEditingEvent(editingEvent)
    if (editing != null) {
        // Removal follows the old event's type, so an edited holiday is deleted from holiday
        // storage and stored again as a birthday.
        when (editing.type) {
            EventType.BIRTHDAY -> CalendarDataStorage.removeBirthday(context, "base",
                editing.date, editing.title)
            EventType.HOLIDAY -> CalendarDataStorage.removeHoliday(context, "base",
                editing.date, editing.title)
        }
    }

    // The new entry goes in after the removal, so an edit that keeps the same date and name is not
    // wiped by that removal.
    CalendarDataStorage.setBirthday(context, "base", newDate, newName)
    reloadEvents(scope, context, effectiveHolidaySettings, today, events)
    setEditingEvent(editingEvent, null)
    setShowAddOverlay(showAddOverlay, false)
    // This is logged on every save, edits included.
    Analytics.eventCreated("birthday")
}
