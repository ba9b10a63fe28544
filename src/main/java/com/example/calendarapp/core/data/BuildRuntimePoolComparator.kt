/*
 * Supplies a Comparator that puts templates with larger createdAt values ahead of smaller ones,
 * for use with sorting calls.
 */
package com.example.calendarapp.core.data

import kotlin.comparisons.compareValues

// Orders templates newest first by creation time.
internal class BuildRuntimePoolComparator :
    Comparator<CalendarDataStorage.FatePredictionTemplate> {
    /**
     * Passing o2 before o1 reverses natural order: with o1 at 200 and o2 at 100,
     * compareValues(100, 200) is negative, so 200 sorts first.
     */
    override fun compare(
        o1: CalendarDataStorage.FatePredictionTemplate,
        o2: CalendarDataStorage.FatePredictionTemplate
    ): Int = compareValues(o2.createdAt, o1.createdAt)
}
