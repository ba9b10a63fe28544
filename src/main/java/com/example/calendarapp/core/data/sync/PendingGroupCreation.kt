/*
 * Bundles a group, a packet id and raw bytes, with password protection on by default.
 */
package com.example.calendarapp.core.data.sync

data class PendingGroupCreation(
    val group: String,
    val packetId: String,
    val bytes: ByteArray,
    val name: String = "",
    val passwordProtected: Boolean = true,
)
