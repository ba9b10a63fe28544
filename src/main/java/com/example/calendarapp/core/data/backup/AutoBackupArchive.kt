/*
 * Describes an archive by name, creation time in milliseconds, size in bytes and a nullable Uri.
 */
package com.example.calendarapp.core.data.backup

import android.net.Uri

data class AutoBackupArchive(
    val name: String,
    val createdAtMillis: Long,
    val sizeBytes: Long,
    val uri: Uri?
)
