/*
 * Cold Flow that starts a fresh upstream collection for each collector. Equal consecutive flags
 * are emitted again, because nothing filters them out.
 */
package com.example.calendarapp.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class BottomBarIconsEnabledFlowMap(
    private val upstream: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(BottomBarIconsEnabledFlowCollector(collector))
    }
}
