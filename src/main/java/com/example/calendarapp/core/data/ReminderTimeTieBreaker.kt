/*
 * Wraps another reminder comparator and, only when that comparator reports a tie, falls back to
 * ascending order of each reminder's time.
 */
package com.example.calendarapp.core.data

import com.example.calendarapp.core.data.CalendarDataStorage.Reminder

class ReminderTimeTieBreaker(
    private val primary: Comparator<Reminder>
) : Comparator<Reminder> {
    override fun compare(a: Reminder, b: Reminder): Int {
        val primaryOrdering = primary.compare(a, b)
        if (primaryOrdering != 0) return primaryOrdering
        return compareValues(a.time, b.time)
    }
}
