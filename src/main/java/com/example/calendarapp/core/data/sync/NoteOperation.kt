/*
 * Describes one serializable note edit: the issuing device, its sequence number, target key,
 * action and optional text.
 */
package com.example.calendarapp.core.data.sync

import kotlinx.serialization.Serializable

/**
 * Text defaults to null and context to an empty map unless given.
 */
@Serializable
data class NoteOperation(
    val operationId: String,
    val deviceId: String,
    val sequence: Long,
    val key: NoteKey,
    val action: NoteAction,
    val text: String? = null,
    val context: Map<String, Long> = emptyMap(),
)
