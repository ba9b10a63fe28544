package com.example.calendarapp.core.events

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

/**
 * Declarative rule for resolving holiday dates for arbitrary years.
 */
sealed interface HolidayRule {

    /**
     * Returns the list of observed dates inside [year]. The list may be empty
     * when the rule produces no occurrence for that year (e.g. picks a day that
     * is not present).
     */
    fun resolve(year: Int): List<LocalDate>

    /** Single fixed Gregorian calendar date (month/day). Skips if invalid. */
    data class FixedDate(val month: Int, val day: Int) : HolidayRule {
        override fun resolve(year: Int): List<LocalDate> {
            // LocalDate.of throws on an impossible date such as February 30 or February 29 in a
            // non-leap year; catching it turns that year into no occurrence.
            val date = runCatching { LocalDate.of(year, month, day) }.getOrNull()
            return listOfNotNull(date)
        }
    }

    /** Inclusive Gregorian date range that may span month boundaries. */
    data class MonthDateRange(
        val startMonth: Int,
        val startDay: Int,
        val endMonth: Int,
        val endDay: Int
    ) : HolidayRule {
        override fun resolve(year: Int): List<LocalDate> {
            val start = runCatching { LocalDate.of(year, startMonth, startDay) }.getOrNull() ?: return emptyList()
            val end = runCatching { LocalDate.of(year, endMonth, endDay) }.getOrNull() ?: return emptyList()
            // A range that would cross the year boundary, like December 20 to January 5, ends
            // before it starts and resolves to nothing.
            if (start.isAfter(end)) return emptyList()
            return generateSequence(start) { current ->
                val next = current.plusDays(1)
                if (next.isAfter(end)) null else next
            }.toList()
        }
    }

    /** Inclusive Gregorian date range represented by starting day and ending day in the same month. */
    data class DateRange(val month: Int, val startDay: Int, val endDay: Int) : HolidayRule {
        override fun resolve(year: Int): List<LocalDate> {
            if (startDay > endDay) return emptyList()
            // Days past the month's end are skipped, so 28..31 in February gives only the days
            // that exist that year.
            return (startDay..endDay).mapNotNull { day ->
                runCatching { LocalDate.of(year, month, day) }.getOrNull()
            }
        }
    }

    /** Day-of-year rule (for example 1 for January 1st). */
    data class DayOfYear(val dayOfYear: Int) : HolidayRule {
        override fun resolve(year: Int): List<LocalDate> {
            // Day 366 exists only in leap years; in other years ofYearDay throws and the result is
            // empty.
            if (dayOfYear <= 0) return emptyList()
            return listOfNotNull(runCatching { LocalDate.ofYearDay(year, dayOfYear) }.getOrNull())
        }
    }

    /** Last occurrence of a weekday in a given month (e.g. last Monday of May). */
    data class LastWeekday(val month: Int, val dayOfWeek: DayOfWeek) : HolidayRule {
        override fun resolve(year: Int): List<LocalDate> {
            val base = runCatching { LocalDate.of(year, month, 1) }.getOrNull() ?: return emptyList()
            // The weekday is searched backward from the month's last day, so every valid month
            // always yields exactly one date.
            return listOf(base.with(TemporalAdjusters.lastInMonth(dayOfWeek)))
        }
    }

    /** Nth weekday of a given month (e.g. 2nd Sunday of May). Skips if it falls outside the month. */
    data class NthWeekday(val month: Int, val dayOfWeek: DayOfWeek, val occurrence: Int) : HolidayRule {
        override fun resolve(year: Int): List<LocalDate> {
            if (occurrence <= 0) return emptyList()
            val base = runCatching { LocalDate.of(year, month, 1) }.getOrNull() ?: return emptyList()
            val adjusted = base.with(TemporalAdjusters.dayOfWeekInMonth(occurrence, dayOfWeek))
            // dayOfWeekInMonth rolls into the next month when the month has fewer than n such
            // weekdays (a 5th Monday in a four-Monday month), so that result is dropped instead of
            // returned.
            if (adjusted.month.value != month) return emptyList()
            return listOf(adjusted)
        }
    }

    /** Dates derived from Gregorian Easter (e.g. Good Friday = -2 days, Easter Monday = +1). */
    data class GregorianEasterOffset(val offsetDays: Int) : HolidayRule {
        override fun resolve(year: Int): List<LocalDate> {
            val easter = gregorianEaster(year)
            // The offset may move the date into another year, since nothing here clamps it to the
            // requested year.
            return listOf(easter.plusDays(offsetDays.toLong()))
        }
    }

    /** Dates derived from Orthodox Easter. */
    data class OrthodoxEasterOffset(val dayOffset: Int) : HolidayRule {
        override fun resolve(year: Int): List<LocalDate> {
            val easter = orthodoxEaster(year)
            return listOf(easter.plusDays(dayOffset.toLong()))
        }
    }

    /** Explicit list of dates that only apply for the years in which they appear. */
    data class ExactDates(val dates: List<LocalDate>) : HolidayRule {
        /**
         * Dates whose year differs from the requested one are left out, so a year with no listed
         * date resolves to an empty list.
         */
        override fun resolve(year: Int): List<LocalDate> = dates.filter { it.year == year }
    }
}
