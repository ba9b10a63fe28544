/*
 * Key function that returns null for every item it receives.
 */
package com.example.calendarapp.core.ui.screens.stats

object StatisticsChartsPreviewNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
