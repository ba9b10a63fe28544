/*
 * Describes one sync group: its id, optional timestamps and name, and flags that default to
 * password-protected and not root.
 */
package com.example.calendarapp.core.data.sync

data class SyncGroupInfo(
    val id: String,
    val createdAt: Long?,
    val lastActivity: Long?,
    val hasArchives: Boolean = false,
    val name: String? = null,
    val passwordProtected: Boolean = true,
    val rootFolder: Boolean = false
)
