/*
 * Exposes the birthdays flag as a Boolean flow over Preferences. Each collect starts a fresh
 * upstream collection through GoogleCalendarBirthdaysEnabledFlowCollector, which applies the
 * default of true.
 */
package com.example.calendarapp.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class GoogleCalendarBirthdaysEnabledFlowMap(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(GoogleCalendarBirthdaysEnabledFlowCollector(collector))
    }
}
