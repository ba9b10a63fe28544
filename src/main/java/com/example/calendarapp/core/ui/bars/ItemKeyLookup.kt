/*
 * Turns a per-calendar key function into an index lookup; an index outside items throws.
 */
package com.example.calendarapp.core.ui.bars

import com.example.calendarapp.core.models_calendar.BaseCalendar

private class ItemKeyLookup(
    private val key: (BaseCalendar) -> Any,
    private val items: List<BaseCalendar>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
