/*
 * Holds the app settings captured in a backup as a kotlinx-serialization data class, with nested
 * appearance settings.
 */
package com.example.calendarapp.core.data.backup

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * When decoding, weekdayHeaderEnabled also accepts the key weekday_header_enabled, and backups
 * without that key decode with it set to false.
 */
@Serializable
data class BackupAppSettings(
    val themeMode: String,
    val appFont: String,
    val uiScale: String,
    val calendarTileRoundness: Float,
    val taskFabEnabled: Boolean,
    @JsonNames("weekday_header_enabled")
    val weekdayHeaderEnabled: Boolean = false,
    val bottomBarIconsEnabled: Boolean,
    val launcherIconId: String,
    val femaleNotificationTime: String,
    val appearance: BackupAppearanceSettings,
)
