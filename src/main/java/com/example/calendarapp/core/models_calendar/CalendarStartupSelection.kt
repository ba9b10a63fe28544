/*
 * Picks the calendar id to show at startup, trying fallbacks in turn: requested ids, then any
 * enabled calendar, then the base calendar, then the first, then the default id.
 */
package com.example.calendarapp.core.models_calendar

fun resolveStartupCalendarId(
    calendars: List<BaseCalendar>,
    preferredCalendarId: String? = null,
    currentCalendarId: String? = null,
    defaultCalendarId: String = "base"
): String {
    val baseCalendar = calendars.firstOrNull { it.functionType == "base" || it.id == "base" }
    val enabledCalendars = calendars.filter { it.enabled }

    // Preferred is tried before current; a disabled candidate is accepted only when it is the sole
    // calendar and the base one.
    for (candidateId in listOfNotNull(preferredCalendarId, currentCalendarId).distinct()) {
        val currentCalendar = calendars.firstOrNull { it.id == candidateId }
        if (currentCalendar != null &&
            (currentCalendar.enabled || (calendars.size == 1 && currentCalendar.id == baseCalendar?.id))
        ) {
            return currentCalendar.id
        }
    }

    enabledCalendars.firstOrNull()?.let { return it.id }

    if (calendars.size == 1) {
        baseCalendar?.let { return it.id }
    }

    baseCalendar?.id?.let { return it }

    return calendars.firstOrNull()?.id ?: defaultCalendarId
}
