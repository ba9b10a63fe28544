package com.example.calendarapp.core.ui.screens.stats

/**
 * Selects how chart series are drawn: as bars or as a line.
 */
enum class ChartVisualMode(val storageValue: String) {
    Bars("bars"),
    Line("line")
}

/** The mode saved under [ChartVisualMode.storageValue]; an unknown value gives null. */
internal fun String.toChartVisualMode(): ChartVisualMode? = ChartVisualMode.entries.firstOrNull { it.storageValue == this }
