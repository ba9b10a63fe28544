/*
 * Turns each Preferences snapshot into a decoded CalendarDataMap and forwards exactly one map
 * downstream per snapshot it receives.
 */
package com.example.calendarapp.core.data

import androidx.datastore.preferences.core.Preferences

import com.example.calendarapp.core.data.CalendarDataStorage.CalendarDataMap
import com.example.calendarapp.core.data.CalendarDataStorage.KEY_CALENDAR_DATA
import com.example.calendarapp.core.data.CalendarDataStorage.json

import kotlinx.coroutines.flow.FlowCollector

class CalendarDataMapCollector(
    private val downstream: FlowCollector<CalendarDataMap>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val raw = value[KEY_CALENDAR_DATA]
        // Missing or undecodable data yields an empty map
        val decoded = raw?.let {
            runCatching {
                json.decodeFromString(CalendarDataMap.serializer(), it)
            }.getOrDefault(CalendarDataMap())
        } ?: CalendarDataMap()
        // Emitting runs in the collecting coroutine, so a slow downstream also holds back the
        // upstream Preferences collection.
        downstream.emit(decoded)
    }
}
