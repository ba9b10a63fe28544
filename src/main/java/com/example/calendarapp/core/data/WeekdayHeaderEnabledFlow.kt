/*
 * Exposes the weekday header setting as a Boolean flow, one value per snapshot.
 */
package com.example.calendarapp.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class WeekdayHeaderEnabledFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // An absent key counts as false, so the header stays off until the key is stored as true.
        upstream.collect { preferences ->
            collector.emit(preferences[AppSettingsPrefs.KEY_WEEKDAY_HEADER_ENABLED] ?: false)
        }
    }
}
