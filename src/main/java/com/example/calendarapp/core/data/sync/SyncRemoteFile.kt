/*
 * Describes one remote file by its id, size and modification time.
 */
package com.example.calendarapp.core.data.sync

data class SyncRemoteFile(
    val id: String,
    val size: Long,
    val modifiedAt: Long,
)
