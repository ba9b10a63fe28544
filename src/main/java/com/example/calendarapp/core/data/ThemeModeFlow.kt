/*
 * Turns each Preferences snapshot into an AppThemeMode. It emits once per upstream emission, even
 * when only other keys changed.
 */
package com.example.calendarapp.core.data

import androidx.datastore.preferences.core.Preferences
import com.example.calendarapp.core.ui.theme.AppThemeMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class ThemeModeFlow(
    private val upstream: Flow<Preferences>,
) : Flow<AppThemeMode> {
    override suspend fun collect(collector: FlowCollector<AppThemeMode>) {
        // A missing theme key passes null, so fromStorageValue decides the fallback mode.
        upstream.collect { preferences ->
            collector.emit(
                AppThemeMode.fromStorageValue(
                    preferences[AppSettingsPrefs.KEY_THEME_MODE],
                ),
            )
        }
    }
}
