/*
 * Supplies a BaseCalendar whose default values describe a notes tab, so it can sit among calendars
 * without stored data.
 */
package com.example.calendarapp.core.ui.screens.notes

import com.example.calendarapp.core.models_calendar.BaseCalendar

/**
 * All parameters have defaults; active and past tiles share one colour, as do the text colours.
 */
internal data class AllNotesCalendarTab(
    override val id: String = "__all_notes__",
    override val title: String = "Все",
    override val iconName: String = "ListAlt",
    override val functionType: String = "notes_all",
    override val enabled: Boolean = true,
    override val activeTile: String = "#E1E1E1",
    override val pastTile: String = "#E1E1E1",
    override val emptyTile: String = "#F4F4F4",
    override val textActive: String = "#4D4D4D",
    override val textPast: String = "#4D4D4D",
    override val todayBorder: String = "#4D4D4D"
) : BaseCalendar
