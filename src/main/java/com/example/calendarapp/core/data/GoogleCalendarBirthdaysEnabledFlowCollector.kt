/*
 * Emits the Google Calendar birthdays flag once for every Preferences snapshot, even when the flag
 * has not changed. For example, a snapshot missing the key emits true, while a stored false emits
 * false.
 */
package com.example.calendarapp.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class GoogleCalendarBirthdaysEnabledFlowCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Enabled unless the setting was explicitly stored as false.
        val enabled = value[AppSettingsPrefs.KEY_GOOGLE_CALENDAR_BIRTHDAYS_ENABLED] ?: true
        downstream.emit(enabled)
    }
}
