/*
 * Holds ten independent Boolean include switches, one per kind of data, and has no logic.
 */
package com.example.calendarapp.core.data.backup

/**
 * Every switch defaults to false, so CalendarExportOptions() includes nothing until a flag is set.
 */
data class CalendarExportOptions(
    val includeNotes: Boolean = false,
    val includeReminders: Boolean = false,
    val includeEventSettings: Boolean = false,
    val includeBirthdays: Boolean = false,
    val includeHolidays: Boolean = false,
    val includeCooking: Boolean = false,
    val includeWorkMoney: Boolean = false,
    val includeFemaleCycleRatings: Boolean = false,
    val includeIntimateMarks: Boolean = false,
    val includeFatePredictions: Boolean = false
)
