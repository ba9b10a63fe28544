/*
 * Builds a DataStore edit block that writes the chosen font's storage value under the app font
 * key.
 */
package com.example.calendarapp.core.data

import androidx.datastore.preferences.core.MutablePreferences
import com.example.calendarapp.core.ui.theme.AppFontOption

internal fun AppSettingsPrefs.setAppFontEdit(appFont: AppFontOption): suspend (MutablePreferences) -> Unit = {
    it[KEY_APP_FONT] = appFont.storageValue
}
