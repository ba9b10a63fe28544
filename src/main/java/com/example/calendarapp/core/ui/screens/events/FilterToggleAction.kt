/*
 * Builds a click handler that sets or clears the list's type filter.
 */
package com.example.calendarapp.core.ui.screens.events

import androidx.compose.runtime.MutableState

// Selecting the active filter again clears it
class FilterToggleAction(
    private val activeFilter: MutableState<EventType?>
) : (EventType) -> Unit {
    override fun invoke(type: EventType) {
        // With BIRTHDAY active, tapping BIRTHDAY sets null, while tapping HOLIDAY switches the
        // filter to HOLIDAY.
        setActiveFilter(activeFilter, 
            if (getActiveFilter(activeFilter) == type) null else type)
    }
}
