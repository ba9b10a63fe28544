/*
 * Stores the weekday header enabled flag as a plain boolean preference.
 */
package com.example.calendarapp.core.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setWeekdayHeaderEnabled(enabled: Boolean) {
    this[AppSettingsPrefs.KEY_WEEKDAY_HEADER_ENABLED] = enabled
}
