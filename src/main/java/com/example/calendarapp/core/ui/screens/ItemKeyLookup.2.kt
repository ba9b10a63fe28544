package com.example.calendarapp.core.ui.screens

internal class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<CookingDish>,
) : (Int) -> Any? {
    /**
     * Maps a list index to the key of the dish at that index.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
