/*
 * Pairs an optional month number with its display label.
 */
package com.example.calendarapp.core.ui.screens.stats

internal data class WorkPeriodOption(
    val month: Int?,
    val label: String,
)
