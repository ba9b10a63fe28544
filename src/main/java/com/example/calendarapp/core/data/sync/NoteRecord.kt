package com.example.calendarapp.core.data.sync

import kotlinx.serialization.Serializable

/**
 * Versions may hold several concurrent operations for the same key.
 */
@Serializable
data class NoteRecord(
    val key: NoteKey,
    val versions: List<NoteOperation>,
) {
    /**
     * Null texts count as a value, so a deletion alongside any set text is a conflict.
     */
    val hasConflict: Boolean
        get() = versions.map { it.text }.distinct().size > 1

    // Text of the SET_NOTE version with the greatest operation id.
    val visibleText: String?
        get() = versions
            .filter { it.action == NoteAction.SET_NOTE }
            .maxByOrNull { it.operationId }
            ?.text
}
