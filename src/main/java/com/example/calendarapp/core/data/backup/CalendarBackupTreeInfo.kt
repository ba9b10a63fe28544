/*
 * Holds one calendar together with five item counts for it, as an immutable value with no
 * behaviour.
 */
package com.example.calendarapp.core.data.backup

import com.example.calendarapp.core.models_calendar.BaseCalendar

internal data class CalendarBackupTreeInfo(
    val calendar: BaseCalendar,
    val noteCount: Int,
    val reminderCount: Int,
    val birthdayCount: Int,
    val holidayCount: Int,
    val extraCount: Int
)
