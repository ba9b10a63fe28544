/*
 * A content-type function that returns null for every item, whatever its contents.
 */
package com.example.calendarapp.core.ui.screens.stats

private object IntimateItemsNullContentType : (IntimateMonthStats) -> Any? {
    override fun invoke(item: IntimateMonthStats) = null
}
