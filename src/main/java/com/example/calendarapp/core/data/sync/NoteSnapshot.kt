/*
 * Serializable snapshot of note records under one history id, with schema version 1 by default.
 */
package com.example.calendarapp.core.data.sync

import kotlinx.serialization.Serializable

@Serializable
data class NoteSnapshot(
    val schemaVersion: Int = 1,
    val historyId: String,
    val records: List<NoteRecord> = emptyList(),
)
