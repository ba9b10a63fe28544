/*
 * Builds a click handler that decides whether an event opens read-only or in the edit form.
 */
package com.example.calendarapp.core.ui.screens.events

import androidx.compose.runtime.MutableState
import com.example.calendarapp.core.model.CalendarEvent

/**
 * Holds the event and the three UI states it may change, and is invoked with no arguments as a
 * plain callback.
 */
class EditOrViewEventAction(
    private val event: CalendarEvent,
    private val viewingEvent: MutableState<CalendarEvent?>,
    private val editingEvent: MutableState<CalendarEvent?>,
    private val showAddOverlay: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        when {
            // Only read-only holidays take this path; a read-only birthday still opens the edit
            // form.
            event.readOnly && event.type == EventType.HOLIDAY -> {
                // Show view-only overlay for read-only holidays
                setViewingEvent(viewingEvent, event)
            }
            else -> {
                // Open edit form
                setEditingEvent(editingEvent, event)
                setShowAddOverlay(showAddOverlay, true)
            }
        }
    }
}
