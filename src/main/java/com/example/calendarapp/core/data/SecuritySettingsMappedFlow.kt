/*
 * Presents stored preferences as a flow of security settings. Each collection wraps the downstream
 * collector, so every preferences snapshot is converted as it arrives.
 */
package com.example.calendarapp.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SecuritySettingsMappedFlow(
    private val flow: Flow<Preferences>
) : Flow<SecuritySettings> {
    override suspend fun collect(collector: FlowCollector<SecuritySettings>) {
        flow.collect(SecuritySettingsMappingCollector(collector))
    }
}
