/*
 * Saves whether auto backups use a custom password; it writes only this setting.
 */
package com.example.calendarapp.core.ui.screens.backup

import android.content.Context
import com.example.calendarapp.core.data.AppSettingsPrefs

private suspend fun setUseCustomPassword(
    context: Context,
    checked: Boolean
) {
    AppSettingsPrefs.setAutoBackupUseCustomPassword(context, checked)
}
