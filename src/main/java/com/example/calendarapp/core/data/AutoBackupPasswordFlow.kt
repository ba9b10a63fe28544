/*
 * Resolves the effective auto-backup password from two preferences, the custom-password flag and
 * the stored password, and emits one resolved string per upstream snapshot.
 */
package com.example.calendarapp.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class AutoBackupPasswordFlow(private val upstream: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect { prefs ->
            val isCustom = prefs[AppSettingsPrefs.KEY_AUTO_BACKUP_USE_CUSTOM_PASSWORD] ?: false
            // With the flag off, the stored password is ignored even when set; with the flag on
            // and a value of "  ", the fallback constant is still emitted.
            val password = if (isCustom) prefs[AppSettingsPrefs.KEY_AUTO_BACKUP_PASSWORD] else null
            // A custom password is used only when enabled and non-blank; otherwise the built-in default applies.
            collector.emit(
                password?.takeIf { it.isNotBlank() } ?: "DEFAULT_BACKUP_PASSWORD_PLACEHOLDER"
            )
        }
    }
}
