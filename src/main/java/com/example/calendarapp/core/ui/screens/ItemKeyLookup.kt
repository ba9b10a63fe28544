package com.example.calendarapp.core.ui.screens

/**
 * Maps a list index to the key of the item (e.g. the dish) at that index.
 */
internal class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
