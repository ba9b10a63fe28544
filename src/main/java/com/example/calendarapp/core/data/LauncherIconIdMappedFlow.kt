/*
 * Exposes the stored launcher icon id as a flow of strings by routing each preferences emission
 * through a mapping collector.
 */
package com.example.calendarapp.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LauncherIconIdMappedFlow(private val flow: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(LauncherIconIdMappingCollector(collector))
    }
}
