/*
 * Records a backup archive's format and app version, creation time, encryption state and entry
 * summaries as one serializable value.
 */
package com.example.calendarapp.core.data.backup

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing when decoding: backupKind then reads "manual", while
 * encryption and localDataRevision read null.
 */
@Serializable
data class BackupManifest(
    val formatVersion: Int,
    val appVersionCode: Int,
    val appVersionName: String,
    val createdAt: Long,
    val archiveName: String,
    val encrypted: Boolean,
    val entries: List<BackupEntrySummary>,
    val backupKind: String = "manual",
    val encryption: BackupEncryptionInfo? = null,
    val localDataRevision: Long? = null,
)
