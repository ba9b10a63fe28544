/*
 * Turns a per-item key lambda into a lookup by index over the given items.
 */
package com.example.calendarapp.core.ui.screens.stats

class ItemKeyFunction(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
