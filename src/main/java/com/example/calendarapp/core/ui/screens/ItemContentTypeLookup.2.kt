package com.example.calendarapp.core.ui.screens

internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<CookingDish>,
) : (Int) -> Any? {
    /**
     * Maps a list index to the content type of the dish at that index.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
