package com.example.calendarapp.core.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

// Maps stored preferences to the task FAB flag, defaulting to enabled when unset.
internal class AppSettingsPrefsTaskFabEnabledFlowCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    /**
     * Emits true when the key has never been written, matching the default of an enabled FAB.
     */
    override suspend fun emit(value: Preferences) {
        collector.emit(value[AppSettingsPrefs.KEY_TASK_FAB_ENABLED] ?: true)
    }
}
