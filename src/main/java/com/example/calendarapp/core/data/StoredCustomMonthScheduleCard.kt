/*
 * Serializable month schedule card holding its rows plus rule, dates and offset as text; defaults
 * fill any field missing when decoding.
 */
package com.example.calendarapp.core.data

import kotlinx.serialization.Serializable

@Serializable
internal data class StoredCustomMonthScheduleCard(
    val id: String? = null,
    val rows: List<StoredCustomScheduleRow> = emptyList(),
    val rule: String = "Dates",
    val datesText: String = "",
    val offsetDays: String = "0",
)
