/*
 * A toggleable category grouping holiday definitions, with its own default state.
 */
package com.example.calendarapp.core.events

data class HolidayCategory(
    val id: String,
    val title: String,
    val defaultEnabled: Boolean,
    val holidays: List<HolidayDefinition>
)
