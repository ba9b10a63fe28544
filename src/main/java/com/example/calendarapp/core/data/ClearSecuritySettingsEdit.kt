/*
 * Removes all four security lock keys (scope, type, calendar IDs, PIN hash) from
 * MutablePreferences, as passed inside a DataStore edit. A key that is already absent is simply
 * left absent.
 */
package com.example.calendarapp.core.data

import androidx.datastore.preferences.core.MutablePreferences

internal object ClearSecuritySettingsEdit {
    operator fun invoke(preferences: MutablePreferences) {
        preferences.remove(AppSettingsPrefs.KEY_SECURITY_LOCK_SCOPE)
        preferences.remove(AppSettingsPrefs.KEY_SECURITY_LOCK_TYPE)
        preferences.remove(AppSettingsPrefs.KEY_SECURITY_CALENDAR_IDS)
        preferences.remove(AppSettingsPrefs.KEY_SECURITY_PIN_HASH)
    }
}
