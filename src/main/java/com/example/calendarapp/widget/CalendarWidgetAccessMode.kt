/*
 * Chooses which calendars a widget lists and which one is active, based on premium access and the
 * calendar id saved for that widget. Without premium only the main calendar is listed and tabs are
 * hidden. With premium, up to four enabled calendars are listed.
 */
package com.example.calendarapp.widget

import com.example.calendarapp.core.models_calendar.BaseCalendar
import com.example.calendarapp.core.models_calendar.CalendarDefaults

fun resolveCalendarWidgetCalendarSelection(
    calendars: List<BaseCalendar>,
    hasPremiumAccess: Boolean,
    savedCalendarId: String?
): CalendarWidgetCalendarSelection {
    val sourceCalendars = calendars.ifEmpty { listOf(CalendarDefaults.defaultMain()) }
    // The main calendar is marked "base" either by its id or by its function type
    val mainCalendar = sourceCalendars.firstOrNull { it.id == "base" || it.functionType == "base" }
        ?: CalendarDefaults.defaultMain()

    if (!hasPremiumAccess) {
        return CalendarWidgetCalendarSelection(
            visibleCalendars = listOf(mainCalendar),
            activeCalendar = mainCalendar,
            shouldShowTabs = false
        )
    }

    val enabledCalendars = sourceCalendars.filter { it.enabled }
    // If no calendar is enabled, the first calendar is listed alone.
    val candidateCalendars = enabledCalendars.ifEmpty { sourceCalendars.take(1) }
    val visibleCalendars = candidateCalendars.take(4)
    // A saved id that is null or not among the listed calendars falls back to the first listed
    // calendar.
    val activeCalendar = visibleCalendars.firstOrNull { it.id == savedCalendarId }
        ?: visibleCalendars.firstOrNull()
        ?: mainCalendar

    // Tabs depend on the count before the cap of four, so five enabled calendars still show tabs.
    return CalendarWidgetCalendarSelection(
        visibleCalendars = visibleCalendars,
        activeCalendar = activeCalendar,
        shouldShowTabs = candidateCalendars.size > 1
    )
}
