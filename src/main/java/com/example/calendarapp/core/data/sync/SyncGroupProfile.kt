package com.example.calendarapp.core.data.sync

import kotlinx.serialization.Serializable

/** Published description of a sync group, stored beside its copies. */
@Serializable
data class SyncGroupProfile(
    val id: String,
    val name: String,
    val protected: Boolean,
    val createdAt: Long,
    val rootFolder: Boolean = false
)
