/*
 * Contract the calendar data classes implement: identity, type tag, display fields, an enabled
 * flag and colour strings.
 */
package com.example.calendarapp.core.models_calendar

interface BaseCalendar {
    val id: String
    val title: String
    val iconName: String
    val functionType: String
    val enabled: Boolean
    val activeTile: String
    val pastTile: String
    val emptyTile: String
    val textActive: String
    val textPast: String
    val todayBorder: String
}
