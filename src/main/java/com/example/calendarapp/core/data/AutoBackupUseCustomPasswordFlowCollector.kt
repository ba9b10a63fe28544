package com.example.calendarapp.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * Turns each preferences snapshot into the custom-password flag and passes one value downstream
 * per snapshot.
 */
internal class AutoBackupUseCustomPasswordFlowCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    /**
     * A missing key counts as off, so the default backup password is used until one is chosen.
     */
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[AppSettingsPrefs.KEY_AUTO_BACKUP_USE_CUSTOM_PASSWORD] ?: false)
    }
}
