/*
 * Cooking calendar variant, disabled by default, with one extra colour string beyond the shared
 * set; withEnabled toggles it through the data-class copy.
 */
package com.example.calendarapp.core.models_calendar

data class CookingCalendar(
    override val id: String,
    override val title: String,
    override val iconName: String,
    override val functionType: String = "cooking",
    override val enabled: Boolean = false,
    override val activeTile: String,
    override val pastTile: String,
    override val emptyTile: String,
    override val textActive: String,
    override val textPast: String,
    override val todayBorder: String,
    val cookingDayColor: String = "#9C27B0"
) : BaseCalendar
