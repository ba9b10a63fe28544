package com.example.calendarapp.core.ui.screens.stats

/**
 * Represents the key for a particular item index.
 *
 * @param key the lambda that's used to create the key for a particular item index
 * @param items the item list
 * @see [invoke]
 */
private class ItemKeyLookup(val key: (Any?) -> Any, val items: List<*>) : (Int) -> Any {
    /**
     * An index outside items throws; keys from the lambda should be unique across the list.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
