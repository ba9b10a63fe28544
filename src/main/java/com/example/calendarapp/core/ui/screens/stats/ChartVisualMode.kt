package com.example.calendarapp.core.ui.screens.stats

/**
 * Selects how chart series are drawn: as bars or as a line.
 */
enum class ChartVisualMode(val storageValue: String) {
    Bars("bars"),
    Line("line")
}
