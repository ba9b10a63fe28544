/*
 * Maps a list position to the key of that preview chart card.
 */
package com.example.calendarapp.core.ui.screens.stats

internal class StatisticsChartsPreviewKeys(
    private val key: (ChartCardModel) -> Any,
    private val items: List<ChartCardModel>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
