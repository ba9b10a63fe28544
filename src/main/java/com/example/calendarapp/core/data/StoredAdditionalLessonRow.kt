/*
 * Serializable row for one additional lesson; every field has a default, so decoding succeeds when
 * keys are missing.
 */
package com.example.calendarapp.core.data

import kotlinx.serialization.Serializable

@Serializable
internal data class StoredAdditionalLessonRow(
    val id: String? = null,
    val start: String? = null,
    val title: String = "",
    val end: String? = null,
    val days: List<Int> = listOf(0),
)
