/*
 * Holds a calendar id with its integer cycle and period lengths.
 */
package com.example.calendarapp.core.data

data class FemaleCalendarData(
    val calendarId: String,
    val cycleLength: Int,
    val periodLength: Int
)
