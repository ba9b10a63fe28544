/*
 * Pairs a card's title and subtitle with one of the preview styles.
 */
package com.example.calendarapp.core.ui.screens.stats

internal data class ChartPlaceholderCard(
    val title: String,
    val subtitle: String,
    val style: ChartPreviewStyle
)
