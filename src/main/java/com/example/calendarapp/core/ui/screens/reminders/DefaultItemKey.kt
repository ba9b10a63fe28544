package com.example.calendarapp.core.ui.screens.reminders

// Default content type for list items: always null.
object DefaultItemKey : (Any?) -> Nothing? {
    /**
     * Always returns null, whatever the item.
     */
    override fun invoke(item: Any?): Nothing? = null
}
