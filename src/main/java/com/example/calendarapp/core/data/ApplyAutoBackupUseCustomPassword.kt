/*
 * Stores the auto-backup custom-password flag, and deletes the saved password whenever the flag is
 * set to false.
 */
package com.example.calendarapp.core.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyAutoBackupUseCustomPassword(enabled: Boolean) {
    this[AppSettingsPrefs.KEY_AUTO_BACKUP_USE_CUSTOM_PASSWORD] = enabled
    if (!enabled) {
        remove(AppSettingsPrefs.KEY_AUTO_BACKUP_PASSWORD)
    }
}
