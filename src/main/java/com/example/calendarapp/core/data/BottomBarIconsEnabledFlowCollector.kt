/*
 * Maps each Preferences snapshot to the bottom-bar-icons flag. When the key has never been
 * written, the flag defaults to true.
 */
package com.example.calendarapp.core.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class BottomBarIconsEnabledFlowCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val preferences = value
        collector.emit(
            preferences[AppSettingsPrefs.KEY_BOTTOM_BAR_ICONS_ENABLED]
                            ?: true
        )
    }
}
