/*
 * Keys a note by calendar id plus date, compared by value.
 */
package com.example.calendarapp.core.data.sync

import kotlinx.serialization.Serializable

@Serializable
data class NoteKey(
    val calendarId: String,
    val date: String
)
