/*
 * Handles vacation entries whose start and end dates are stored as ISO text: containment checks,
 * lookup, merging overlapping entries, and working out pay. Every date is parsed through
 * parseDate, and an entry whose text fails to parse is treated as covering no day. Income for a
 * paid vacation is spread across its days by dailyIncome. calculateAutoIncome estimates the amount
 * from what the calendar would have paid for each worked day in the range, using the same shift
 * resolution as WorkScheduleCalculator or, for custom schedules, the per-day parts.
 */
package com.example.calendarapp.core.models_calendar.work_logic

import com.example.calendarapp.core.models_calendar.WorkCalendar
import com.example.calendarapp.core.models_calendar.WorkVacationEntry
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.ChronoUnit

object WorkVacationCalculator {
    /**
     * Swaps the ends if they are reversed, so callers can pass the two dates in any order.
     */
    fun normalizeRange(startDate: LocalDate, endDate: LocalDate): Pair<LocalDate, LocalDate> {
        return if (startDate.isAfter(endDate)) endDate to startDate else startDate to endDate
    }

    /**
     * Both ends are inclusive; an unparseable start or end means the entry contains no date.
     */
    fun contains(vacation: WorkVacationEntry, date: LocalDate): Boolean {
        val start = parseDate(vacation.startDate) ?: return false
        val end = parseDate(vacation.endDate) ?: return false
        return !date.isBefore(start) && !date.isAfter(end)
    }

    /**
     * When entries overlap, the first one in list order wins.
     */
    fun findVacation(vacations: List<WorkVacationEntry>, date: LocalDate): WorkVacationEntry? =
        vacations.firstOrNull { contains(it, date) }

    fun mergeVacations(
        existing: List<WorkVacationEntry>,
        newVacation: WorkVacationEntry
    ): List<WorkVacationEntry> {
        // If the new entry's dates don't parse, the list comes back unchanged and the new entry is
        // dropped.
        val start = parseDate(newVacation.startDate) ?: return existing
        val end = parseDate(newVacation.endDate) ?: return existing
        val (overlapping, untouched) = existing.partition { item ->
            val itemStart = parseDate(item.startDate)
            val itemEnd = parseDate(item.endDate)
            // The overlap test is inclusive, so ranges sharing one day merge. Ranges that only
            // touch, such as days 1–5 and 6–9, stay separate. Entries with unparseable dates
            // always stay untouched.
            itemStart != null && itemEnd != null && !itemStart.isAfter(end) && !itemEnd.isBefore(start)
        }
        val mergedStart = (overlapping.mapNotNull { parseDate(it.startDate) } + start).minOrNull() ?: start
        val mergedEnd = (overlapping.mapNotNull { parseDate(it.endDate) } + end).maxOrNull() ?: end
        // The merged entry keeps every field of the new vacation and takes only the widened dates;
        // existing days 1–5 plus new days 4–10 become days 1–10 with the new entry's pay data.
        val merged = newVacation.copy(
            startDate = mergedStart.toString(),
            endDate = mergedEnd.toString()
        )
        // Sorting compares the date text, which matches date order for well-formed yyyy-MM-dd
        // strings.
        return (untouched + merged).sortedBy { it.startDate }
    }

    fun effectiveIncome(vacation: WorkVacationEntry): Long {
        // Unpaid vacations earn nothing. A manual amount takes priority over the automatic one,
        // and a negative result is clamped to zero.
        if (!vacation.isPaid) return 0L
        return (vacation.manualIncome ?: vacation.autoIncome).coerceAtLeast(0L)
    }

    // Splits the income evenly over the vacation days; the first days take the remainder.
    fun dailyIncome(vacation: WorkVacationEntry, date: LocalDate): Long {
        if (!contains(vacation, date)) return 0L
        val total = effectiveIncome(vacation)
        if (total <= 0L) return 0L
        val start = parseDate(vacation.startDate) ?: return 0L
        val end = parseDate(vacation.endDate) ?: return 0L
        // Plus one because both ends count: a vacation from day 3 to day 5 covers 3 days.
        val days = ChronoUnit.DAYS.between(start, end).toInt() + 1
        if (days <= 0) return 0L
        val index = ChronoUnit.DAYS.between(start, date).toInt()
        if (index !in 0 until days) return 0L
        val daysLong = days.toLong()
        // For a total of 100 over 3 days, base is 33 and remainder is 1, so the first day gets 34
        // and the others 33, adding back to exactly 100.
        val base = total / daysLong
        val remainder = total % daysLong
        return base + if (index < remainder.toInt()) 1L else 0L
    }

    fun calculateAutoIncome(
        vacationStart: LocalDate,
        vacationEnd: LocalDate,
        calendar: WorkCalendar,
        firstWorkDay: LocalDate?,
        futureRebuildDays: List<LocalDate>,
        workShiftOverrideMap: Map<String, WorkScheduleCalculator.ShiftType>,
        workCustomPartOverrideMap: Map<String, Int>
    ): Long {
        // Reversed input is swapped so the day loops below always run forward.
        val (start, end) = normalizeRange(vacationStart, vacationEnd)

        // Custom schedules are summed day by day from each date's part, with a per-date override
        // part taking priority; days with no part or an off part add nothing.
        if (WorkCustomScheduleCalculator.isCustomSchedule(calendar)) {
            var sum = 0L
            var d = start
            while (!d.isAfter(end)) {
                val part = WorkCustomScheduleCalculator.partForDate(
                    calendar,
                    firstWorkDay,
                    futureRebuildDays,
                    d,
                    workCustomPartOverrideMap[d.toString()]
                )
                val p = part?.part
                if (p != null && !WorkCustomScheduleCalculator.isOff(p)) {
                    sum += WorkPayCalculator.customRegularIncome(p)
                }
                d = d.plusDays(1)
            }
            return WorkMoney.normalizeStoredAmount(sum)
        }

        // Free schedules have no shifts to pay for.
        if (WorkScheduleCalculator.isFreeSchedule(calendar)) return 0L

        // Lists every month the range touches: December of one year through February of the next
        // yields December, January and February.
        val months = buildList {
            for (year in start.year..end.year) {
                val monthStart = if (year == start.year) start.monthValue else 1
                val monthEnd = if (year == end.year) end.monthValue else 12
                for (month in monthStart..monthEnd) {
                    add(YearMonth.of(year, month))
                }
            }
        }
        // A non-positive default falls back to 8; this value is also passed as the work hours for
        // every day.
        val daysInSchedule = calendar.defaultShiftHours.takeIf { it > 0 } ?: 8
        // Snapshots are built once per month, with no hours overrides, and reused for each day of
        // that month in the monthly-pay branch.
        val monthSnapshots = months.associateWith { yearMonth ->
            WorkMonthlyPayCalculator.buildMonthDaySnapshots(
                ym = yearMonth,
                calendar = calendar,
                firstWorkDay = firstWorkDay,
                futureRebuildDays = futureRebuildDays,
                defaultShiftHours = daysInSchedule,
                workHoursOverrideMap = emptyMap(),
                workShiftOverrideMap = workShiftOverrideMap,
                workCustomPartOverrideMap = workCustomPartOverrideMap
            )
        }

        var total = 0L
        var date = start
        while (!date.isAfter(end)) {
            // A day with no resolvable cycle start gets a null shift and is skipped.
            val shift = if (
                WorkScheduleCalculator.resolveStartDate(firstWorkDay, futureRebuildDays, date) != null
            ) {
                WorkScheduleCalculator.effectiveShiftType(
                    calendar,
                    firstWorkDay,
                    futureRebuildDays,
                    date,
                    workShiftOverrideMap[date.toString()]
                )
            } else {
                null
            }
            // Only DAY and NIGHT shifts add income. Monthly-pay calendars price the day against
            // that month's snapshots; other calendars use a per-shift amount.
            if (shift != null && shift != WorkScheduleCalculator.ShiftType.OFF) {
                total += if (WorkPayCalculator.isMonthlyPay(calendar)) {
                    val yearMonth = YearMonth.from(date)
                    WorkMonthlyPayCalculator.regularIncomeForDate(
                        calendar = calendar,
                        date = date,
                        shiftType = shift,
                        workHours = daysInSchedule,
                        monthSnapshots = monthSnapshots[yearMonth].orEmpty()
                    )
                } else {
                    WorkPayCalculator.regularIncome(
                        calendar = calendar,
                        shiftType = shift,
                        workHours = daysInSchedule
                    )
                }
            }
            date = date.plusDays(1)
        }
        return WorkMoney.normalizeStoredAmount(total)
    }

    private fun parseDate(raw: String): LocalDate? =
        runCatching { LocalDate.parse(raw) }.getOrNull()
}
