package com.example.calendarapp.core.ui.screens.stats

// Default content type for list items: none.
private object StatisticsItemContentType : (Any?) -> Any? {
    /**
     * Every item gets the same null content type.
     */
    override fun invoke(it: Any?): Any? {
        return null
    }
}
