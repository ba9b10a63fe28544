/*
 * Pairs a CalendarDataMap with a Boolean changed flag and carries no logic.
 */
package com.example.calendarapp.core.data.backup

import com.example.calendarapp.core.data.CalendarDataStorage

internal data class CalendarDataMergeResult(
    val data: CalendarDataStorage.CalendarDataMap,
    val changed: Boolean
)
