/*
 * Serializable record of one backup archive: file name, data revision, hashes, creation time.
 */
package com.example.calendarapp.core.data.backup

import kotlinx.serialization.Serializable

@Serializable
data class RollingBackupGeneration(
    val fileName: String,
    val dataRevision: Long,
    val contentHash: String,
    val archiveHash: String,
    val createdAt: Long
)
