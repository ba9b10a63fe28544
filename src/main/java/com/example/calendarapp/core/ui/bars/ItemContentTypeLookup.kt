/*
 * Turns a per-calendar content-type function into an index-based lookup, the form lazy list
 * content-type lambdas take.
 */
package com.example.calendarapp.core.ui.bars

import com.example.calendarapp.core.models_calendar.BaseCalendar

private class ItemContentTypeLookup(
    private val contentType: (BaseCalendar) -> Any?,
    private val items: List<BaseCalendar>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
