/*
 * Immutable settings record for a "fate" calendar: it carries the fields BaseCalendar requires and
 * adds one theme string, which defaults to "normal".
 */
package com.example.calendarapp.core.models_calendar

/**
 * Unlike FemaleCalendar, enabled has no default here, so every construction must pass it; as a
 * data class, equality and copy cover all constructor fields.
 */
data class FateCalendar(
    override val id: String,
    override val title: String,
    override val iconName: String,
    override val functionType: String = "fate",
    override val enabled: Boolean,

    override val activeTile: String,
    override val pastTile: String,
    override val emptyTile: String,
    override val textActive: String,
    override val textPast: String,
    override val todayBorder: String,

    // специфические поля
    val fateTheme: String = "normal"
) : BaseCalendar
