/*
 * Result of calendar selection: the calendars to list, the active one, and whether tabs show.
 */
package com.example.calendarapp.widget

import com.example.calendarapp.core.models_calendar.BaseCalendar

data class CalendarWidgetCalendarSelection(
    val visibleCalendars: List<BaseCalendar>,
    val activeCalendar: BaseCalendar,
    val shouldShowTabs: Boolean
)
