/*
 * Toggles the calendar filter: passing the active id clears it to null, and any other id becomes
 * active. For example, with "work" active, invoke("work") gives null.
 */
package com.example.calendarapp.core.ui.screens.reminders

import androidx.compose.runtime.MutableState

internal class ToggleCalendarFilterAction(
    private val activeCalendarFilterId: MutableState<String?>,
): (String) -> Unit {
    override fun invoke(calendarId: String) {
        activeCalendarFilterId.value =
            if (activeCalendarFilterId.value == calendarId) {
                null
            } else {
                calendarId
            }
    }

}
