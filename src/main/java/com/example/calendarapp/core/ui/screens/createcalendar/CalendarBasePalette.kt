/*
 * Bundles four string fields, active, past, empty and border, into one file-private value.
 */
package com.example.calendarapp.core.ui.screens.createcalendar

private data class CalendarBasePalette(
    val active: String,
    val past: String,
    val empty: String,
    val border: String
)
