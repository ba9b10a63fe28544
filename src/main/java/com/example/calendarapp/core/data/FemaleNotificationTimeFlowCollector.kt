/*
 * Turns each Preferences snapshot into the female notification LocalTime by passing the stored
 * value, or null when the key is unset, to AppSettingsPrefs.parseLocalTime.
 */
package com.example.calendarapp.core.data

import androidx.datastore.preferences.core.Preferences
import java.time.LocalTime
import kotlinx.coroutines.flow.FlowCollector

internal class FemaleNotificationTimeFlowCollector(
    private val downstream: FlowCollector<LocalTime>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val time = AppSettingsPrefs.parseLocalTime(value[AppSettingsPrefs.KEY_FEMALE_NOTIFICATION_TIME])
        downstream.emit(time)
    }
}
