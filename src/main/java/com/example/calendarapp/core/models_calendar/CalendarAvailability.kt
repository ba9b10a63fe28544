/*
 * Keeps at least one calendar enabled: one check vets a toggle request, another repairs a list
 * with none enabled, using a copy-based helper.
 */
package com.example.calendarapp.core.models_calendar

fun canSetCalendarEnabled(
    calendars: List<BaseCalendar>,
    calendarId: String,
    enabled: Boolean
): Boolean {
    // Enabling is allowed for any id present in the list, even one already enabled.
    if (enabled) {
        return calendars.any { it.id == calendarId }
    }

    val targetCalendar = calendars.firstOrNull { it.id == calendarId } ?: return false
    // Disabling an already disabled calendar changes nothing, so it passes; otherwise another
    // enabled calendar must remain.
    if (!targetCalendar.enabled) return true

    return calendars.any { it.id != calendarId && it.enabled }
}

/**
 * Types outside the matched classes come back unchanged, so their flag stays as it was.
 */
fun BaseCalendar.withEnabled(enabled: Boolean): BaseCalendar = when (this) {
    is MainCalendar -> copy(enabled = enabled)
    is FemaleCalendar -> copy(enabled = enabled)
    is WorkCalendar -> copy(enabled = enabled)
    is IntimateCalendar -> copy(enabled = enabled)
    is CookingCalendar -> copy(enabled = enabled)
    is ScheduleCalendar -> copy(enabled = enabled)
    is FateCalendar -> copy(enabled = enabled)
    else -> this
}

fun ensureAtLeastOneEnabledCalendar(calendars: List<BaseCalendar>): List<BaseCalendar> {
    if (calendars.isEmpty()) return calendars
    if (calendars.any { it.enabled }) return calendars

    val fallbackCalendarId = calendars.first().id
    return calendars.map { calendar ->
        if (calendar.id == fallbackCalendarId) calendar.withEnabled(true) else calendar
    }
}
