/*
 * Cold Flow exposing calendar background settings. Each collect subscribes to upstream anew and
 * maps every Preferences snapshot through CalendarBackgroundSettingsFlowCollector, with no
 * deduplication of equal results.
 */
package com.example.calendarapp.core.data

import androidx.datastore.preferences.core.Preferences
import com.example.calendarapp.core.ui.theme.CalendarBackgroundSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CalendarBackgroundSettingsFlowMap(
    private val upstream: Flow<Preferences>
) : Flow<CalendarBackgroundSettings> {
    override suspend fun collect(collector: FlowCollector<CalendarBackgroundSettings>) {
        upstream.collect(CalendarBackgroundSettingsFlowCollector(collector))
    }
}
