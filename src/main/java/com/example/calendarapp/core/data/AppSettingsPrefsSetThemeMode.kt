/*
 * Stores the theme mode's storageValue, so reads must map it back to AppThemeMode.
 */
package com.example.calendarapp.core.data

import androidx.datastore.preferences.core.MutablePreferences

import com.example.calendarapp.core.ui.theme.AppThemeMode

internal fun MutablePreferences.setThemeMode(mode: AppThemeMode) {
    this[AppSettingsPrefs.KEY_THEME_MODE] = mode.storageValue
}
