/*
 * Holds the settings of the "main" calendar, which has only the identity and tile styling fields
 * that BaseCalendar declares.
 */
package com.example.calendarapp.core.models_calendar

/**
 * Unlike IntimateCalendar, it defaults to enabled.
 */
data class MainCalendar(
    override val id: String,
    override val title: String,
    override val iconName: String,

    override val functionType: String = "main",
    override val enabled: Boolean = true,

    override val activeTile: String,
    override val pastTile: String,
    override val emptyTile: String,
    override val textActive: String,
    override val textPast: String,
    override val todayBorder: String
) : BaseCalendar
