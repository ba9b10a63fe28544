/*
 * One named data series: its values in order and the Compose color drawn for it.
 */
package com.example.calendarapp.core.ui.screens.stats

import androidx.compose.ui.graphics.Color

internal data class ChartSeries(
    val name: String,
    val values: List<Float>,
    val color: Color
)
