/*
 * Exposes whether auto-backup should use a custom password as a boolean flow, with an unset key
 * reading as false.
 */
package com.example.calendarapp.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class AutoBackupUseCustomPasswordFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    /**
     * AutoBackupPasswordFlow reads this same key to decide which password to emit.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect { prefs ->
            collector.emit(prefs[AppSettingsPrefs.KEY_AUTO_BACKUP_USE_CUSTOM_PASSWORD] ?: false)
        }
    }
}
