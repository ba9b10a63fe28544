/*
 * Stores the given launcher icon id unchanged under its preferences key.
 */
package com.example.calendarapp.core.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setLauncherIconId(iconId: String) {
    this[AppSettingsPrefs.KEY_LAUNCHER_ICON_ID] = iconId
}
