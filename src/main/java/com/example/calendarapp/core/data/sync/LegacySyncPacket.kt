/*
 * Holds one serializable sync packet that wraps a SyncDocument with its account, device, parent
 * ids and creation time.
 */
package com.example.calendarapp.core.data.sync

import kotlinx.serialization.Serializable

/**
 * Decoding fills protocol with 1 when the field is missing.
 */
@Serializable
internal data class LegacySyncPacket(
    val protocol: Int = 1,
    val id: String,
    val account: String,
    val parents: Set<String>,
    val device: String,
    val createdAt: Long,
    val document: SyncDocument
)
