package com.example.calendarapp.core.ui.screens.stats

/**
 * Default content type for an item: always null.
 *
 * @see [invoke]
 */
private object NullContentType : (Any?) -> Nothing? {
    /**
     * Returning null means every item shares the same default content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
