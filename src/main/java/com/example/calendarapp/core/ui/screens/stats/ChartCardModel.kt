/*
 * Describes one chart card: its title, subtitle and kind, with series for bar or line charts or
 * ranking items for a ranking, and an optional note, x-axis labels and layout flags.
 */
package com.example.calendarapp.core.ui.screens.stats

import androidx.compose.ui.unit.Dp

/**
 * Series and ranking default to empty lists, and each nullable Dp stays null unless a size is
 * given.
 */
internal data class ChartCardModel(
    val title: String,
    val subtitle: String,
    val kind: ChartKind,
    val series: List<ChartSeries> = emptyList(),
    val ranking: List<RankingItem> = emptyList(),
    val note: String? = null,
    val horizontalScrollable: Boolean = false,
    val xLabels: List<String>? = null,
    val useFemaleLineChart: Boolean = false,
    val highlightZeroLine: Boolean = false,

    val barMinGroupWidth: Dp? = null,
    val barGroupSpacing: Dp? = null,
    val xLabelBoxWidth: Dp? = null,
    val forceBarsOnly: Boolean = false,
)
