/*
 * Writes the bottom bar icon toggle straight into the preferences, with no normalizing.
 */
package com.example.calendarapp.core.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyBottomBarIconsEnabled(enabled: Boolean) {
    this[AppSettingsPrefs.KEY_BOTTOM_BAR_ICONS_ENABLED] = enabled
}
