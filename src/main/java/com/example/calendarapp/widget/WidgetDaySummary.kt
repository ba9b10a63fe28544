/*
 * Internal value type that pairs a list of event strings with a single note string.
 */
package com.example.calendarapp.widget

internal data class WidgetDaySummary(
    val events: List<String>,
    val note: String
)
