package com.example.calendarapp.core.ui.screens.stats

/**
 * Represents the content type for a particular item index.
 *
 * @param contentType the lambda that's used to get the type of a particular item index
 * @param items the item list
 * @see [invoke]
 */
private class ItemContentTypeLookup(
    val contentType: (Any?) -> Any?,
    val items: List<*>
) : (Int) -> Any? {
    /**
     * Reads the item at call time, so an index outside items throws an out-of-bounds exception.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
