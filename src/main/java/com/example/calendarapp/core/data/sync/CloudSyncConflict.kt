/*
 * Serializable record of one sync conflict: a keyed, titled group of variants plus the operation
 * ids they cover.
 */
package com.example.calendarapp.core.data.sync

import kotlinx.serialization.Serializable

/**
 * Unless passed explicitly, operationIds is built from the variants' ids, so duplicate ids
 * collapse into one entry.
 */
@Serializable
data class CloudSyncConflict(
    val key: String,
    val title: String,
    val variants: List<CloudSyncVariant>,
    val fromArchive: Boolean = false,
    val operationIds: Set<String> = variants.map { it.id }.toSet()
)
