/*
 * Maps a list position to the content type of the chart card at that index.
 */
package com.example.calendarapp.core.ui.screens.stats

internal class StatisticsChartsContentTypes(
    private val contentType: (ChartCardModel) -> Any?,
    private val items: List<ChartCardModel>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
