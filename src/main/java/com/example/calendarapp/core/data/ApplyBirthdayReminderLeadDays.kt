/*
 * Saves birthday reminder lead days as one comma-joined string, so [1, 7] becomes "1,7"; an empty
 * list removes the key instead.
 */
package com.example.calendarapp.core.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyBirthdayReminderLeadDays(normalized: List<Int>) {
    if (normalized.isEmpty()) {
        remove(AppSettingsPrefs.KEY_BIRTHDAY_REMINDER_LEAD_DAYS)
    } else {
        this[AppSettingsPrefs.KEY_BIRTHDAY_REMINDER_LEAD_DAYS] = normalized.joinToString(",")
    }
}
