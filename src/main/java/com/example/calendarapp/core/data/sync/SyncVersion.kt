package com.example.calendarapp.core.data.sync

import kotlinx.serialization.Serializable

/**
 * One device's write to a sync record: sequence is the device's counter, context the causal past
 * of other devices, and a null value a deletion.
 */
@Serializable
data class SyncVersion(
    val id: String,
    val device: String,
    val sequence: Long,
    val context: Map<String, Long> = emptyMap(),
    val value: String? = null
)
