/*
 * Holds a replica's serializable sync state; each instance built with defaults gets a new random
 * device id, sequence zero and an empty document.
 */
package com.example.calendarapp.core.data.sync

import java.util.UUID

import kotlinx.serialization.Serializable

@Serializable
data class SyncReplica(
    val device: String = UUID.randomUUID().toString(),
    val sequence: Long = 0,
    val document: SyncDocument = SyncDocument(),
    val materialized: Map<String, String> = emptyMap(),
)
