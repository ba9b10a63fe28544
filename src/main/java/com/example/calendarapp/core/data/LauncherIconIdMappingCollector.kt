/*
 * Forwards the stored launcher icon id for each preferences snapshot. When the key is absent, it
 * substitutes the literal "default", so downstream always receives a non-null string.
 */
package com.example.calendarapp.core.data

import androidx.datastore.preferences.core.Preferences
import com.example.calendarapp.core.data.AppSettingsPrefs.KEY_LAUNCHER_ICON_ID
import kotlinx.coroutines.flow.FlowCollector

internal class LauncherIconIdMappingCollector(
    private val collector: FlowCollector<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[KEY_LAUNCHER_ICON_ID] ?: "default")
    }
}
