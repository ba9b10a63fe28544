package com.example.calendarapp.core.models_calendar

// Сам календарь (не функция)
data class FemaleCalendar(
    override val id: String,
    override val title: String,
    override val iconName: String,
    override val functionType: String = "female",
    override val enabled: Boolean = false,

    // общие поля
    override val activeTile: String,
    override val pastTile: String,
    override val emptyTile: String,
    override val textActive: String,
    override val textPast: String,
    override val todayBorder: String,

    // ========== специфические поля ==========
    val cycleLength: Int,
    val periodLength: Int,
    val factualColor: String,
    val predictedColor: String

) : BaseCalendar
