/*
 * Describes a holiday source: its id, title, default on/off state and categories.
 */
package com.example.calendarapp.core.events

data class HolidaySource(
    val id: String,
    val title: String,
    val defaultEnabled: Boolean,
    val categories: List<HolidayCategory>,
)
