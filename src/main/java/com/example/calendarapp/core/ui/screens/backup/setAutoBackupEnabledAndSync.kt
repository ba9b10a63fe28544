/*
 * Saves the auto-backup on/off setting, then asks AutoBackupManager to sync.
 */
package com.example.calendarapp.core.ui.screens.backup

import android.content.Context
import com.example.calendarapp.core.data.AppSettingsPrefs
import com.example.calendarapp.core.data.backup.AutoBackupManager

internal suspend fun setAutoBackupEnabledAndSync(
    context: Context,
    value: Boolean
) {
    AppSettingsPrefs.setAutoBackupEnabled(context, value)
    // sync runs only after the setting has been written.
    AutoBackupManager.sync(context)
}
