/*
 * Maps a list index to an item key by applying the key function.
 */
package com.example.calendarapp.core.ui.screens.stats

private class StatisticsItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // An index outside items throws.
        return key(items[index])
    }
}
