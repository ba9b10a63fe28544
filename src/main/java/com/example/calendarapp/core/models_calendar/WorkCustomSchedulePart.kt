/*
 * Describes one part of a custom work schedule, as held in WorkCalendar.customScheduleParts.
 */
package com.example.calendarapp.core.models_calendar

data class WorkCustomSchedulePart(
    val lengthDays: Int = 0,
    val title: String = "",
    val color: String = "#78A9FF",
    val shiftHours: Int = 0,
    val shiftPay: Long = 0L
)
