/*
 * Stores the UI scale option's storageValue under its key, so reads must map it back.
 */
package com.example.calendarapp.core.data

import androidx.datastore.preferences.core.MutablePreferences

import com.example.calendarapp.core.ui.theme.AppUiScaleOption

internal fun MutablePreferences.setUiScale(uiScale: AppUiScaleOption) {
    this[AppSettingsPrefs.KEY_UI_SCALE] = uiScale.storageValue
}
