/*
 * A dated holiday instance carrying its source and category ids.
 */
package com.example.calendarapp.core.events

import java.time.LocalDate

data class HolidayOccurrence(
    val id: String,
    val sourceId: String,
    val categoryId: String,
    val date: LocalDate,
    val title: String
)
