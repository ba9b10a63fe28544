/*
 * Pins the dates each HolidayRule variant returns for a year, and those of rules looked up in
 * HolidayCatalog. resolve(year) returns a list, so a rule can yield no date (a missing fifth
 * weekday, 29 February in a common year) or several (a span of days).
 */
package com.example.calendarapp.core.events

import java.time.DayOfWeek
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test

class HolidayRuleTest {
    private fun d(y: Int, m: Int, day: Int) = LocalDate.of(y, m, day)

    @Test
    fun easterDatesForBothCalendars() {
        // The constructor argument is a day offset from Easter, so 0 gives Easter itself. In 2024
        // the Gregorian and Orthodox dates differ (31 March against 5 May), while in 2025 both
        // fall on 20 April.
        mapOf(2019 to d(2019, 4, 21), 2024 to d(2024, 3, 31), 2025 to d(2025, 4, 20), 2038 to d(2038, 4, 25))
            .forEach { (year, easter) -> assertEquals(listOf(easter), HolidayRule.GregorianEasterOffset(0).resolve(year)) }
        mapOf(2021 to d(2021, 5, 2), 2023 to d(2023, 4, 16), 2024 to d(2024, 5, 5), 2025 to d(2025, 4, 20))
            .forEach { (year, easter) -> assertEquals(listOf(easter), HolidayRule.OrthodoxEasterOffset(0).resolve(year)) }
        // March 31 minus 2 days gives March 29; May 5 plus 49 days gives June 23.
        assertEquals(listOf(d(2024, 3, 29)), HolidayRule.GregorianEasterOffset(-2).resolve(2024))
        assertEquals(listOf(d(2024, 6, 23)), HolidayRule.OrthodoxEasterOffset(49).resolve(2024))
    }

    @Test
    fun nthAndLastWeekdayOfMonth() {
        // Arguments are month, weekday and ordinal. May 2024 Sundays are the 5th and 12th, so the
        // second is the 12th. February 2024 Thursdays are 1, 8, 15, 22 and 29, so a fifth one
        // exists.
        assertEquals(listOf(d(2024, 5, 12)), HolidayRule.NthWeekday(5, DayOfWeek.SUNDAY, 2).resolve(2024))
        assertEquals(listOf(d(2024, 2, 29)), HolidayRule.NthWeekday(2, DayOfWeek.THURSDAY, 5).resolve(2024))
        // February 2024 has four Mondays: no fifth one, and no roll into March.
        assertEquals(emptyList<LocalDate>(), HolidayRule.NthWeekday(2, DayOfWeek.MONDAY, 5).resolve(2024))
        // Counted back from the month's end: 31 May 2024 is a Friday and the last Monday is the
        // 27th; in 2023 February ends on Tuesday the 28th.
        assertEquals(listOf(d(2024, 5, 27)), HolidayRule.LastWeekday(5, DayOfWeek.MONDAY).resolve(2024))
        assertEquals(listOf(d(2024, 5, 31)), HolidayRule.LastWeekday(5, DayOfWeek.FRIDAY).resolve(2024))
        assertEquals(listOf(d(2023, 2, 28)), HolidayRule.LastWeekday(2, DayOfWeek.TUESDAY).resolve(2023))
    }

    @Test
    fun catalogRulesResolvePerYear() {
        // The !! makes an unknown id fail at once. The date moves from 12 September in leap 2024
        // to 13 September in 2023, so this rule is not a fixed month and day.
        val programmer = HolidayCatalog.holidayById("${HolidayCatalog.RU_PROFESSIONAL}.programmer_day")!!.rule
        assertEquals(listOf(d(2024, 9, 12)), programmer.resolve(2024))
        assertEquals(listOf(d(2023, 9, 13)), programmer.resolve(2023))
        // A fixed 29 February yields nothing in a common year rather than rolling to 1 March.
        assertEquals(emptyList<LocalDate>(), HolidayRule.FixedDate(2, 29).resolve(2023))
        // One rule covers a span: 1 to 8 January inclusive, eight dates in order.
        assertEquals((1..8).map { d(2025, 1, it) },
            HolidayCatalog.holidayById("${HolidayCatalog.RU_NON_WORKING}.new_year_holidays")!!.rule.resolve(2025))
        // Maslenitsa week starts on the Monday 55 days before Orthodox Easter (April 20 in 2025).
        assertEquals(listOf(d(2025, 2, 24)),
            HolidayCatalog.holidayById("${HolidayCatalog.RU_TRADITIONAL}.maslenitsa_start")!!.rule.resolve(2025))
    }
}
