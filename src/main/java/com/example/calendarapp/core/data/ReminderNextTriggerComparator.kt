/*
 * Sorts reminders by the calendar date of their next trigger, in ascending order. Only the date is
 * kept, so two reminders firing on the same day compare equal.
 */
package com.example.calendarapp.core.data

import com.example.calendarapp.core.data.CalendarDataStorage.Reminder
import com.example.calendarapp.core.data.CalendarDataStorage.nextReminderTriggerDateTime

import java.time.LocalDate

class ReminderNextTriggerComparator : Comparator<Reminder> {
    override fun compare(a: Reminder, b: Reminder): Int {
        // Reminders without a next trigger sort last
        val ad = nextReminderTriggerDateTime(a)?.toLocalDate() ?: LocalDate.MAX
        val bd = nextReminderTriggerDateTime(b)?.toLocalDate() ?: LocalDate.MAX
        return compareValues(ad, bd)
    }
}
