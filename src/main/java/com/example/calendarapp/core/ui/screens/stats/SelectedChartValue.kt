package com.example.calendarapp.core.ui.screens.stats

// Выбранная точка графика: индекс месяца, индекс серии, подпись и значение.
internal data class SelectedChartValue(
    val monthIndex: Int,
    val seriesIndex: Int,
    val label: String,
    val value: Float,
)
