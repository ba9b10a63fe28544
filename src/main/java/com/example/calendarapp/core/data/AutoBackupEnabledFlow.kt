/*
 * Exposes the auto-backup enabled setting as a boolean flow, so an unset preference reads as
 * disabled.
 */
package com.example.calendarapp.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class AutoBackupEnabledFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    /**
     * Each collector runs its own upstream collection, and nothing is cached between collectors.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect { prefs ->
            collector.emit(prefs[AppSettingsPrefs.KEY_AUTO_BACKUP_ENABLED] ?: false)
        }
    }
}
