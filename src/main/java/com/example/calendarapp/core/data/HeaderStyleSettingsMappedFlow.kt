/*
 * Turns a stream of stored preferences into a stream of header style settings. Each collection
 * wraps the downstream collector in a mapping collector, so every preferences snapshot yields one
 * settings value.
 */
package com.example.calendarapp.core.data

import androidx.datastore.preferences.core.Preferences
import com.example.calendarapp.core.ui.theme.HeaderStyleSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class HeaderStyleSettingsMappedFlow(
    private val flow: Flow<Preferences>
) : Flow<HeaderStyleSettings> {
    override suspend fun collect(collector: FlowCollector<HeaderStyleSettings>) {
        flow.collect(HeaderStyleSettingsMappingCollector(collector))
    }
}
