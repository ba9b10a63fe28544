/*
 * Maps a list index to a content type by applying contentType to items[index].
 */
package com.example.calendarapp.core.ui.screens.reminders

class ContentTypeFunction(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
