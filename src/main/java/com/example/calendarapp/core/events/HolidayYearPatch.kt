/*
 * Describes one year's changes to a source's category: holidays to add and holiday ids to disable.
 */
package com.example.calendarapp.core.events

data class HolidayYearPatch(
    val sourceId: String,
    val categoryId: String,
    val year: Int,
    val additions: List<HolidayDefinition> = emptyList(),
    val disabledHolidayIds: Set<String> = emptySet(),
)
