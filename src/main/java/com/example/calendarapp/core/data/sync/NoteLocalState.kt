package com.example.calendarapp.core.data.sync

import kotlinx.serialization.Serializable

/** Local sync state: remote snapshot plus pending outbox entries. */
@Serializable
data class NoteLocalState(
    val schemaVersion: Int = 1,
    val deviceId: String,
    val sequence: Long = 0,
    val snapshot: NoteSnapshot,
    val pending: List<NoteOperation> = emptyList(),
) {
    /**
     * Derived from pending, so it cannot drift; without a backing field it isn't serialized.
     */
    val syncDirty: Boolean get() = pending.isNotEmpty()
}
