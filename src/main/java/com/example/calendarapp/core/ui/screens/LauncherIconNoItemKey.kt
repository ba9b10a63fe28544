/*
 * A key function that ignores its item and always returns null.
 */
package com.example.calendarapp.core.ui.screens

private object LauncherIconNoItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
