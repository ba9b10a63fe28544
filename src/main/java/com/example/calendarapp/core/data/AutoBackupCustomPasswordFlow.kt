/*
 * Exposes the stored auto-backup password as a flow of strings, emitting an empty string when no
 * password has been saved.
 */
package com.example.calendarapp.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class AutoBackupCustomPasswordFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    /**
     * Emits the raw stored value whatever the custom-password flag says.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect { prefs ->
            collector.emit(prefs[AppSettingsPrefs.KEY_AUTO_BACKUP_PASSWORD].orEmpty())
        }
    }
}
