/*
 * Serializable internal wrapper around one sync packet, tagged with protocol 2 unless another is
 * given.
 */
package com.example.calendarapp.core.data.sync

import kotlinx.serialization.Serializable

@Serializable
internal data class PlainSyncEnvelope(
    val protocol: Int = 2,
    val packet: SyncPacket,
)
