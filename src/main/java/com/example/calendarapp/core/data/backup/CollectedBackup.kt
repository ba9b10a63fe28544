/*
 * Holds one backup's collected content: a manifest, app settings, JSON text sections, optional
 * image bytes, and flags for which sections are included.
 */
package com.example.calendarapp.core.data.backup

/**
 * Generated equals and hashCode compare the ByteArray fields by reference; syncVariantsJson
 * defaults to null, so it can be omitted.
 */
data class CollectedBackup(
    val manifest: BackupManifest,
    val appSettings: BackupAppSettings,
    val calendarsJson: String?,
    val calendarDataJson: String?,
    val tasksJson: String,
    val schedulesJson: String,
    val holidaySettingsJson: String,
    val includeAppSettings: Boolean,
    val includeHolidaySettings: Boolean,
    val includeTasks: Boolean,
    val includeSchedules: Boolean,
    val headerImageBytes: ByteArray?,
    val calendarBackgroundImageBytes: ByteArray?,
    val syncVariantsJson: String? = null
)
