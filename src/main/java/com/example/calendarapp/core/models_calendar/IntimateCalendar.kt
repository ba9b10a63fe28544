/*
 * Holds one "intimate" calendar's settings: BaseCalendar's identity and tile styling, plus cycle
 * and period lengths and colours for factual, predicted and sex entries.
 */
package com.example.calendarapp.core.models_calendar

/**
 * Starts disabled with functionType "intimate" unless the caller passes other values.
 */
data class IntimateCalendar(
    override val id: String,
    override val title: String,
    override val iconName: String,

    override val functionType: String = "intimate",
    override val enabled: Boolean = false,

    override val activeTile: String,
    override val pastTile: String,
    override val emptyTile: String,
    override val textActive: String,
    override val textPast: String,
    override val todayBorder: String,

    val cycleLength: Int,
    val periodLength: Int,

    val factualColor: String,
    val predictedColor: String,
    val showPeriods: Boolean,

    val sexColor: String,
    val intimateAspects: String
) : BaseCalendar
