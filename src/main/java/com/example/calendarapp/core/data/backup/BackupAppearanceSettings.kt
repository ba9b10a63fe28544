/*
 * Serializable pair of header and calendar background style settings kept in backups.
 */
package com.example.calendarapp.core.data.backup

import kotlinx.serialization.Serializable

@Serializable
data class BackupAppearanceSettings(
    val header: BackupHeaderStyleSettings,
    val calendarBackground: BackupCalendarBackgroundSettings
)
