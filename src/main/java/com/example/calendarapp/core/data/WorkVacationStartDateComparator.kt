/*
 * Orders work vacation entries by startDate ascending, so the earliest-starting entry comes first.
 */
package com.example.calendarapp.core.data

import com.example.calendarapp.core.models_calendar.WorkVacationEntry

class WorkVacationStartDateComparator : Comparator<WorkVacationEntry> {
    override fun compare(a: WorkVacationEntry, b: WorkVacationEntry): Int = compareValues(a.startDate, b.startDate)
}
