/*
 * Bundles four text fields, label, title, short description and detail, into one file-private
 * value.
 */
package com.example.calendarapp.core.ui.screens.createcalendar

private data class CalendarTypeGuide(
    val label: String,
    val title: String,
    val shortDescription: String,
    val detail: String
)
