/*
 * Adapts a Preferences flow into a Float flow. Each collect subscribes to upstream anew through
 * CalendarTileRoundnessFlowCollector, so every snapshot yields one roundness value.
 */
package com.example.calendarapp.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CalendarTileRoundnessFlowMap(
    private val upstream: Flow<Preferences>,
) : Flow<Float> {
    override suspend fun collect(collector: FlowCollector<Float>) {
        upstream.collect(CalendarTileRoundnessFlowCollector(collector))
    }
}
