/*
 * Serializable packet that wraps one SyncDocument with its account, parent ids, source device and
 * creation time.
 */
package com.example.calendarapp.core.data.sync

import kotlinx.serialization.Serializable

@Serializable
data class SyncPacket(
    val protocol: Int = 1,
    val id: String,
    val account: String,
    val parents: Set<String>,
    val device: String,
    val createdAt: Long,
    val document: SyncDocument,
    val group: String = "S1"
)
