/*
 * Turns a per-item key function into an index-based key lookup over items.
 */
package com.example.calendarapp.core.ui.screens.stats

private class IntimateItemsKey(
    private val key: (IntimateMonthStats) -> Any,
    private val items: List<IntimateMonthStats>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any = key(items[index])
}
