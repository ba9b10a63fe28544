/*
 * Maps each DataStore Preferences snapshot to a tile roundness Float, handing the stored value
 * (null when the key is absent) to AppSettingsPrefs.normalizeCalendarTileRoundness and forwarding
 * that result downstream.
 */
package com.example.calendarapp.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class CalendarTileRoundnessFlowCollector(
    private val downstream: FlowCollector<Float>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(
            AppSettingsPrefs.normalizeCalendarTileRoundness(
                value[AppSettingsPrefs.KEY_CALENDAR_TILE_ROUNDNESS],
            ),
        )
    }
}
