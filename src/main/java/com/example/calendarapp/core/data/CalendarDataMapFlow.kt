/*
 * Wraps a Preferences flow so that every collection subscribes to the source and maps each
 * snapshot through CalendarDataMapCollector into a CalendarDataMap.
 */
package com.example.calendarapp.core.data

import androidx.datastore.preferences.core.Preferences

import com.example.calendarapp.core.data.CalendarDataStorage.CalendarDataMap

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CalendarDataMapFlow(private val source: Flow<Preferences>) : Flow<CalendarDataMap> {
    override suspend fun collect(collector: FlowCollector<CalendarDataMap>) {
        source.collect(CalendarDataMapCollector(collector))
    }
}
