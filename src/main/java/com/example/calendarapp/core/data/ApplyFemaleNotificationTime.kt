/*
 * Saves the female notification time as the string that AppSettingsPrefs.formatLocalTime produces
 * for the given LocalTime.
 */
package com.example.calendarapp.core.data

import androidx.datastore.preferences.core.MutablePreferences
import java.time.LocalTime

internal fun MutablePreferences.applyFemaleNotificationTime(time: LocalTime) {
    this[AppSettingsPrefs.KEY_FEMALE_NOTIFICATION_TIME] = AppSettingsPrefs.formatLocalTime(time)
}
