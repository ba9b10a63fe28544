/*
 * Pairs a calendar id with a horizontal center coordinate for drag layout.
 */
package com.example.calendarapp.core.ui.bars

data class CalendarDragItemLayout(
    val calendarId: String,
    val centerX: Float,
)
