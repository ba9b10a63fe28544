/*
 * Maps every Preferences snapshot to an AppUiScaleOption. It re-emits on each upstream change, not
 * only on scale changes.
 */
package com.example.calendarapp.core.data

import androidx.datastore.preferences.core.Preferences
import com.example.calendarapp.core.ui.theme.AppUiScaleOption
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class UiScaleFlow(
    private val upstream: Flow<Preferences>,
) : Flow<AppUiScaleOption> {
    override suspend fun collect(collector: FlowCollector<AppUiScaleOption>) {
        // An absent scale key reaches fromStorageValue as null, which then picks the option.
        upstream.collect { preferences ->
            collector.emit(
                AppUiScaleOption.fromStorageValue(
                    preferences[AppSettingsPrefs.KEY_UI_SCALE],
                ),
            )
        }
    }
}
