/*
 * Adapts a Preferences flow into a Boolean flow through a wrapper collector.
 */
package com.example.calendarapp.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class TaskFabEnabledFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // The wrapper is handed the downstream collector; each collect starts a fresh upstream
        // collection.
        upstream.collect(AppSettingsPrefsTaskFabEnabledFlowCollector(collector))
    }
}
