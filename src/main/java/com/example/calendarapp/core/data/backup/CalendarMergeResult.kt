/*
 * Bundles a calendar list, a String-to-String id map and a changed flag, with no logic.
 */
package com.example.calendarapp.core.data.backup

import com.example.calendarapp.core.models_calendar.BaseCalendar

internal data class CalendarMergeResult(
    val calendars: List<BaseCalendar>,
    val idMap: Map<String, String>,
    val changed: Boolean
)
