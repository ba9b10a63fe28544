package com.example.calendarapp.core.ui.screens

/**
 * Maps a list index to the content type of the item (e.g. the dish) at that index.
 */
internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
