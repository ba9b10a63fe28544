/*
 * Holds an axis range from min to max together with the tick values placed along it.
 */
package com.example.calendarapp.core.ui.screens.stats

internal data class AxisScale(
    val min: Float,
    val max: Float,
    val ticks: List<Float>,
)
