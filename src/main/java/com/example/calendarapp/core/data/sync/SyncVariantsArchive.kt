/*
 * Serializable archive of nullable string lists keyed by string, schema defaulting to 1.
 */
package com.example.calendarapp.core.data.sync

import kotlinx.serialization.Serializable

@Serializable
internal data class SyncVariantsArchive(
    val schema: Int = 1,
    val values: Map<String, List<String?>>
)
