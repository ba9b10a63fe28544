/*
 * Pairs a text label with an integer value for a ranking entry.
 */
package com.example.calendarapp.core.ui.screens.stats

internal data class RankingItem(
    val label: String,
    val value: Int,
)
