/*
 * Serializable summary that pairs an entry id and title with a count.
 */
package com.example.calendarapp.core.data.backup

import kotlinx.serialization.Serializable

@Serializable
data class BackupEntrySummary(
    val id: String,
    val title: String,
    val count: Int
)
