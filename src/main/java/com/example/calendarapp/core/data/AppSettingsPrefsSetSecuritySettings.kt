/*
 * Writes security lock settings into a preferences edit. Calendar ids and the PIN hash are kept
 * only when the scope and lock type use them; otherwise their keys are removed.
 */
package com.example.calendarapp.core.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun setSecuritySettings(
    preferences: MutablePreferences,
    settings: SecuritySettings
) {
    preferences[AppSettingsPrefs.KEY_SECURITY_LOCK_SCOPE] = settings.scope.storageValue
    preferences[AppSettingsPrefs.KEY_SECURITY_LOCK_TYPE] = settings.lockType.storageValue
    if (settings.scope == SecurityLockScope.Calendars && settings.protectedCalendarIds.isNotEmpty()) {
        // Ids are trimmed, blanks dropped, duplicates removed and the rest sorted, so [" b", "a",
        // "b"] is stored as "a,b".
        preferences[AppSettingsPrefs.KEY_SECURITY_CALENDAR_IDS] = settings.protectedCalendarIds
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .sorted()
            .joinToString(",")
    } else {
        preferences.remove(AppSettingsPrefs.KEY_SECURITY_CALENDAR_IDS)
    }
    val pinHash = settings.pinHash
    // The hash is kept only for Pin locks, so switching to another type clears it.
    if (settings.lockType == SecurityLockType.Pin && !pinHash.isNullOrBlank()) {
        preferences[AppSettingsPrefs.KEY_SECURITY_PIN_HASH] = pinHash
    } else {
        preferences.remove(AppSettingsPrefs.KEY_SECURITY_PIN_HASH)
    }
}
