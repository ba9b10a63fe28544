/*
 * Decorates a primary reminder comparator and breaks its ties by title, lowercased with
 * Locale.ROOT, so "Apple" and "apple" compare equal.
 */
package com.example.calendarapp.core.data

import com.example.calendarapp.core.data.CalendarDataStorage.Reminder

import java.util.Locale

class ReminderTitleTieBreaker(
    private val primary: Comparator<Reminder>
) : Comparator<Reminder> {
    override fun compare(a: Reminder, b: Reminder): Int {
        val primaryOrdering = primary.compare(a, b)
        if (primaryOrdering != 0) return primaryOrdering
        return compareValues(a.title.lowercase(Locale.ROOT), b.title.lowercase(Locale.ROOT))
    }
}
