/*
 * Groups one month's birthdays and holidays by date, each date with its list of names, plus a
 * count of notes, and derives entry totals from the lists.
 */
package com.example.calendarapp.core.ui.screens.stats

import java.time.LocalDate
import java.time.YearMonth

internal data class BaseMonthStats(
    val ym: YearMonth,
    val birthdays: List<Pair<LocalDate, List<String>>>,
    val holidays: List<Pair<LocalDate, List<String>>>,
    val notesCount: Int
) {
    /**
     * Counts names, not dates: two dates holding two names and one name give 3. The holiday total
     * below works the same way.
     */
    val birthdaysCount: Int = birthdays.sumOf { it.second.size }
    val holidaysCount: Int = holidays.sumOf { it.second.size }
}
