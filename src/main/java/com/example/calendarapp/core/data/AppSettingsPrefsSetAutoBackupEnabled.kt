/*
 * Builds a DataStore edit block that stores the auto-backup flag under its preferences key when
 * the block is run.
 */
package com.example.calendarapp.core.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun AppSettingsPrefs.setAutoBackupEnabledEdit(enabled: Boolean): suspend (MutablePreferences) -> Unit = {
    it[KEY_AUTO_BACKUP_ENABLED] = enabled
}
