/*
 * Holds the choices for a full backup and decides, for each calendar id, which kinds of calendar
 * data go in. Each kind has an on/off flag, and some also have an id set. An empty set lets every
 * calendar through, while a non-empty set limits that kind to the listed ids.
 */
package com.example.calendarapp.core.data.backup

data class FullBackupOptions(
    val includeAppearanceSettings: Boolean = true,
    val includeCommonSettings: Boolean = true,
    val includeEventSettings: Boolean = true,
    val includeCalendarDefinitions: Boolean = true,
    val includeCalendarNotes: Boolean = true,
    val includeCalendarReminders: Boolean = true,
    val includeCalendarExtra: Boolean = true,
    val calendarIds: Set<String> = emptySet(),
    val calendarDefinitionIds: Set<String> = emptySet(),
    val calendarNoteIds: Set<String> = emptySet(),
    val calendarReminderIds: Set<String> = emptySet(),
    val calendarExtraIds: Set<String> = emptySet(),
    val includeTasks: Boolean = true,
    val includeSchedules: Boolean = true,
    val includeEvents: Boolean = true,
    val includeCooking: Boolean = true
) {
    /**
     * True when any kind except definitions is on. Id sets are ignored here, so this can be true
     * even if every id filter later rejects a calendar.
     */
    val includesCalendarData: Boolean
        get() = includeCalendarNotes || includeCalendarReminders || includeCalendarExtra ||
            includeEvents || includeCooking

    fun shouldIncludeCalendarDefinition(calendarId: String): Boolean =
        includeCalendarDefinitions &&
            (calendarDefinitionIds.isEmpty() || calendarDefinitionIds.contains(calendarId))

    fun shouldIncludeCalendarNotes(calendarId: String): Boolean =
        includeCalendarNotes && (calendarNoteIds.isEmpty() || calendarNoteIds.contains(calendarId))

    fun shouldIncludeCalendarReminders(calendarId: String): Boolean =
        includeCalendarReminders &&
            (calendarReminderIds.isEmpty() || calendarReminderIds.contains(calendarId))

    fun shouldIncludeCalendarExtra(calendarId: String): Boolean =
        includeCalendarExtra && (calendarExtraIds.isEmpty() || calendarExtraIds.contains(calendarId))

    /**
     * Example: with calendarIds = {"a"} and includeEvents on, "b" fails the outer filter. "a"
     * passes even if the note, reminder and extra sets exclude it, because events and cooking have
     * no id set. Definitions are not part of this check.
     */
    fun shouldIncludeCalendarData(calendarId: String): Boolean =
        (calendarIds.isEmpty() || calendarIds.contains(calendarId)) &&
            (
                shouldIncludeCalendarNotes(calendarId) ||
                    shouldIncludeCalendarReminders(calendarId) ||
                    shouldIncludeCalendarExtra(calendarId) ||
                    includeEvents ||
                    includeCooking
                )
}
