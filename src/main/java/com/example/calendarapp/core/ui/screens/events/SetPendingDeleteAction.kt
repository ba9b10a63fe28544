/*
 * Builds a callback that marks one event as awaiting delete confirmation.
 */
package com.example.calendarapp.core.ui.screens.events

import androidx.compose.runtime.MutableState
import com.example.calendarapp.core.model.CalendarEvent

class SetPendingDeleteAction(
    private val event: CalendarEvent,
    private val pendingDelete: MutableState<CalendarEvent?>
) : () -> Unit {
    override fun invoke() {
        // This only records the event; deleteEvent performs the removal and clears this state
        // afterwards.
        setPendingDelete(pendingDelete, event)
    }
}
