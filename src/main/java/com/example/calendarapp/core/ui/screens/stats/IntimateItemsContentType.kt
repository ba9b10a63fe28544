/*
 * Turns a per-item content-type function into an index-based lookup over items.
 */
package com.example.calendarapp.core.ui.screens.stats

private class IntimateItemsContentType(
    private val contentType: (IntimateMonthStats) -> Any?,
    private val items: List<IntimateMonthStats>,
) : (Int) -> Any? {

    override fun invoke(index: Int) = contentType(items[index])
}
