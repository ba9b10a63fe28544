/*
 * Wraps a Preferences flow as a LocalTime flow. Collecting it collects upstream and forwards one
 * parsed time per snapshot, with no deduplication of repeated values.
 */
package com.example.calendarapp.core.data

import androidx.datastore.preferences.core.Preferences
import java.time.LocalTime
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FemaleNotificationTimeFlowMap(
    private val upstream: Flow<Preferences>,
) : Flow<LocalTime> {
    override suspend fun collect(collector: FlowCollector<LocalTime>) {
        upstream.collect(FemaleNotificationTimeFlowCollector(collector))
    }
}
