/*
 * Turns a content-type lambda that takes an item into a lookup by list index.
 */
package com.example.calendarapp.core.ui.screens

private class LauncherIconItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
