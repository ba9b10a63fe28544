/*
 * Key function that ignores its item and always returns null.
 */
package com.example.calendarapp.core.ui.screens.stats

object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
