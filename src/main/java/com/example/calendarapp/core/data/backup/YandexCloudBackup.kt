/*
 * Describes one cloud backup file by its name, size and modification time in milliseconds.
 */
package com.example.calendarapp.core.data.backup

data class YandexCloudBackup(
    val name: String,
    val sizeBytes: Long,
    val modifiedAtMillis: Long,
)
