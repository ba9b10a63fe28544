/*
 * Stores the calendar tile roundness only after passing it through
 * AppSettingsPrefs.normalizeCalendarTileRoundness.
 */
package com.example.calendarapp.core.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyCalendarTileRoundness(roundness: Float) {
    this[AppSettingsPrefs.KEY_CALENDAR_TILE_ROUNDNESS] =
        AppSettingsPrefs.normalizeCalendarTileRoundness(roundness)
}
