/*
 * Builds the default main calendar, with id and type both "base", enabled, and fixed hex colour
 * strings; each call returns a new instance.
 */
package com.example.calendarapp.core.models_calendar

object CalendarDefaults {
    fun defaultMain(): MainCalendar {
        return MainCalendar(
            id = "base",
            title = "Основной",
            iconName = "Home",
            functionType = "base",
            enabled = true,
            activeTile = "#FDEA09",
            pastTile = "#FFF7D3",
            emptyTile = "#FFF7D3",
            textActive = "#4D4D4D",
            textPast = "#B9B4B4",
            todayBorder = "#818181"
        )
    }
}
