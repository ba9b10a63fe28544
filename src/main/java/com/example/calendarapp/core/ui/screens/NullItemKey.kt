/*
 * Key function that returns null for any item it is given.
 */
package com.example.calendarapp.core.ui.screens

internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
