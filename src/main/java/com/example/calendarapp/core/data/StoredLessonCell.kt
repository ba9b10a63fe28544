/*
 * Serializable lesson slot: an active flag plus subject and cabinet text.
 */
package com.example.calendarapp.core.data

import kotlinx.serialization.Serializable

@Serializable
data class StoredLessonCell(
    val active: Boolean = true,
    val subject: String = "",
    val cabinet: String = ""
)
