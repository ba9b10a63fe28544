/*
 * Maps a list position to its chart card's content type for the preview list.
 */
package com.example.calendarapp.core.ui.screens.stats

internal class StatisticsChartsPreviewContentTypes(
    private val contentType: (ChartCardModel) -> Any?,
    private val items: List<ChartCardModel>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
