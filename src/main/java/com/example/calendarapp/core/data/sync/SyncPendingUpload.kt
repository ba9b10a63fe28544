/*
 * Serializable record of a pending upload: an id plus two hash strings.
 */
package com.example.calendarapp.core.data.sync

import kotlinx.serialization.Serializable

@Serializable
data class SyncPendingUpload(
    val id: String,
    val hash: String,
    val documentHash: String
)
