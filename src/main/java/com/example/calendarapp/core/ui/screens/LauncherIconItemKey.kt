/*
 * Turns a key lambda that takes an item into a lookup by list index.
 */
package com.example.calendarapp.core.ui.screens

private class LauncherIconItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
