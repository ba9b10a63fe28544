/*
 * Pairs the calendar data map with holiday settings so both travel together as one value.
 */
package com.example.calendarapp.widget

import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.events.HolidaySettings

internal data class WidgetCalendarData(
    val calendarData: CalendarDataStorage.CalendarDataMap,
    val holidaySettings: HolidaySettings
)
