/*
 * Describes one sync option offered for choice; value may be null.
 */
package com.example.calendarapp.core.data.sync

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from decoded input.
 */
@Serializable
data class CloudSyncVariant(
    val id: String,
    val value: String?,
    val label: String,
    val details: String = "",
    val isLocal: Boolean = false,
    val selected: Boolean = false,
)
