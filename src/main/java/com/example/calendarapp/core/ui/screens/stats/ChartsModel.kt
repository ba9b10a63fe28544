/*
 * Groups a chart screen's title, subtitle, cards and optional empty-state message.
 */
package com.example.calendarapp.core.ui.screens.stats

internal data class ChartsModel(
    val title: String,
    val subtitle: String,
    val cards: List<ChartCardModel>,
    val emptyMessage: String? = null,
)
