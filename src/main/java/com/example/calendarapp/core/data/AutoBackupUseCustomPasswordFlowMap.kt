/*
 * Turns each Preferences snapshot from upstream into a Boolean by passing the downstream collector
 * through AutoBackupUseCustomPasswordFlowCollector.
 */
package com.example.calendarapp.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AutoBackupUseCustomPasswordFlowMap(
    private val upstream: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(AutoBackupUseCustomPasswordFlowCollector(collector))
    }
}
