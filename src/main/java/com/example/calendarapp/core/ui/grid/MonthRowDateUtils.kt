/*
 * Splits a month into Monday-to-Sunday rows of seven slots, with null for days outside the month,
 * walking from the Monday on or before day 1.
 */
package com.example.calendarapp.core.ui.grid

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.TemporalAdjusters

/** セルが無いパディング等。月の Sunday 終了日と `nextOrSame(SUNDAY)` が一致する場合のみ、**別週**として末尾にも行を足す（7 つの `null`）。 */
fun monthAsWeeks(year: Int, month: Int): List<List<LocalDate?>> {
    val startOfMonth = YearMonth.of(year, month)

    var firstWeekStart = startOfMonth.atDay(1)
        .with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))

    val endOfMonth = startOfMonth.atEndOfMonth()
    val lastWeekEnd = endOfMonth.with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY))

    val weeks = mutableListOf<List<LocalDate?>>()

    // Each pass fills one week; e.g. February 2021 (Monday 1st to Sunday 28th) gives four rows,
    // then a fifth all-null row.
    while (!firstWeekStart.isAfter(lastWeekEnd)) {
        val week = (0..6).map { offset ->
            val date = firstWeekStart.plusDays(offset.toLong())
            if (date.month == startOfMonth.month) date else null
        }
        weeks.add(week)
        firstWeekStart = firstWeekStart.plusWeeks(1)
    }

    if (endOfMonth.dayOfWeek == DayOfWeek.SUNDAY) {
        weeks.add(List(7) { null })
    }

    return weeks
}
