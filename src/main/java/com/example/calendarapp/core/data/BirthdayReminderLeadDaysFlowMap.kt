/*
 * Cold Flow that wraps each new upstream collection in a BirthdayReminderLeadDaysFlowCollector,
 * emitting one parsed set per Preferences snapshot.
 */
package com.example.calendarapp.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class BirthdayReminderLeadDaysFlowMap(
    private val upstream: Flow<Preferences>
) : Flow<Set<Int>> {
    override suspend fun collect(collector: FlowCollector<Set<Int>>) {
        upstream.collect(BirthdayReminderLeadDaysFlowCollector(collector))
    }
}
