/*
 * Maps a list index to a key by applying key to items[index].
 */
package com.example.calendarapp.core.ui.screens.reminders

class ItemKeyFunction(
    val key: (Any?) -> Any,
    val items: List<Any?>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
