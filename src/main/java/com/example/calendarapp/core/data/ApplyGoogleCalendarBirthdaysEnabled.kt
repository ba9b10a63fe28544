/*
 * Writes the Google Calendar birthdays toggle exactly as given, with no extra checks.
 */
package com.example.calendarapp.core.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyGoogleCalendarBirthdaysEnabled(enabled: Boolean) {
    this[AppSettingsPrefs.KEY_GOOGLE_CALENDAR_BIRTHDAYS_ENABLED] = enabled
}
