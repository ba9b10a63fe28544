/*
 * Predicts period days inside one calendar year. The prediction starts from the first day of the
 * most recent run of consecutive recorded days. Cycle and period lengths come from the calendar;
 * other calendar types, and intimate calendars with periods hidden, yield an empty set. The first
 * predicted start is skipped forward by whole cycles until its period can reach the year. From
 * there, each cycle adds periodLength days, clipped to the year.
 */
package com.example.calendarapp.core.models_calendar.female_logic

import android.content.Context
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.models_calendar.BaseCalendar
import com.example.calendarapp.core.models_calendar.FemaleCalendar
import com.example.calendarapp.core.models_calendar.IntimateCalendar
import java.time.LocalDate
import java.time.temporal.ChronoUnit

object PredictedDaysCalculator {
    suspend fun calculatePredictedDays(
        context: Context,
        calendar: BaseCalendar,
        today: LocalDate,
        displayYear: Int
    ): Set<LocalDate> {
        val (cycleLength, periodLength) = when (calendar) {
            is FemaleCalendar -> calendar.cycleLength to calendar.periodLength
            is IntimateCalendar -> {
                if (!calendar.showPeriods) return emptySet()
                calendar.cycleLength to calendar.periodLength
            }
            else -> return emptySet()
        }

        // Dates are sorted ascending so the latest run sits at the end of the list; with no
        // recorded days there is nothing to predict from.
        val lastPeriodStartDay =
            CalendarDataStorage.getFactualDays(context, calendar.id)
                ?.sorted()
                ?.takeIf { it.isNotEmpty() }
                ?.lastConsecutivePeriodStart()
                ?: return emptySet()

        val predicted = mutableSetOf<LocalDate>()

        var periodStart =
            calculateFirstMonthlyDay(
                lastConsecutivePeriodStartDay = lastPeriodStartDay,
                displayYear = displayYear,
                periodLength = periodLength,
                cycleLength = cycleLength
            )

        val yearStart = LocalDate.of(displayYear, 1, 1)
        val yearEnd = LocalDate.of(displayYear, 12, 31)

        // Periods starting late in the year may spill into the next year; only the in-year days
        // are kept.
        while (!periodStart.isAfter(yearEnd)) {
            repeat(periodLength) { offset ->
                val day = periodStart.plusDays(offset.toLong())
                // Example: a 5-day period starting Dec 30 adds only Dec 30 and Dec 31.
                if (!day.isBefore(yearStart) && !day.isAfter(yearEnd)) {
                    predicted += day
                }
            }
            periodStart = periodStart.plusDays(cycleLength.toLong())
        }

        return predicted
    }

    private fun calculateFirstMonthlyDay(
        lastConsecutivePeriodStartDay: LocalDate,
        displayYear: Int,
        periodLength: Int,
        cycleLength: Int
    ): LocalDate {
        // The first prediction is one full cycle after the last recorded start. If that is already
        // at or after overlapStart, no shift is applied.
        var firstMonthlyDay = lastConsecutivePeriodStartDay.plusDays(cycleLength.toLong())
        val yearStart = LocalDate.of(displayYear, 1, 1)
        // This is the earliest start whose period still reaches Jan 1. For example, periodLength 5
        // gives Dec 28 of the previous year.
        val overlapStart = yearStart.minusDays((periodLength - 1).toLong())

        // Jump ahead by whole cycles so the first period can still reach into the year.
        if (firstMonthlyDay.isBefore(overlapStart)) {
            val daysUntilOverlap =
                ChronoUnit.DAYS.between(firstMonthlyDay, overlapStart)
            // Ceiling division ensures the shifted start lands on or after overlapStart. Example:
            // 40 days short with cycle 28 gives (40+27)/28 = 2 cycles, or 56 days.
            val periodsToShift =
                (daysUntilOverlap + cycleLength - 1) / cycleLength
            firstMonthlyDay = firstMonthlyDay.plusDays(periodsToShift * cycleLength)
        }

        return firstMonthlyDay
    }

    /**
     * Expects a non-empty list sorted ascending. It walks backward while each earlier date is
     * exactly one day before the current one. Example: [Mar 1, Mar 10, Mar 11, Mar 12] gives Mar
     * 10. A duplicate date gives a gap of 0 and stops the walk.
     */
    private fun List<LocalDate>.lastConsecutivePeriodStart(): LocalDate {
        var current = last()

        for (index in indices.toList().dropLast(1).reversed()) {
            val previous = this[index]
            val isConsecutive =
                ChronoUnit.DAYS.between(previous, current) == 1L
            if (!isConsecutive) break
            current = previous
        }

        return current
    }
}
