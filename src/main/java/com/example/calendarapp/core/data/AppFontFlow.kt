/*
 * Turns each upstream preferences snapshot into an AppFontOption via
 * AppFontOption.fromStorageValue, which receives null when the font key is unset.
 */
package com.example.calendarapp.core.data

import androidx.datastore.preferences.core.Preferences
import com.example.calendarapp.core.ui.theme.AppFontOption
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class AppFontFlow(private val upstream: Flow<Preferences>) : Flow<AppFontOption> {
    /**
     * Emits once per upstream snapshot, so an unchanged font is emitted again.
     */
    override suspend fun collect(collector: FlowCollector<AppFontOption>) {
        upstream.collect { prefs ->
            collector.emit(AppFontOption.fromStorageValue(prefs[AppSettingsPrefs.KEY_APP_FONT]))
        }
    }
}
