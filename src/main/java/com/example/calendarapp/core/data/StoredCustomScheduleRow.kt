/*
 * Serializable schedule row with optional id and start, a title and a done flag, each defaulted so
 * partial records still decode.
 */
package com.example.calendarapp.core.data

import kotlinx.serialization.Serializable

@Serializable
internal data class StoredCustomScheduleRow(
    val id: String? = null,
    val start: String? = null,
    val title: String = "",
    val done: Boolean = false,
)
