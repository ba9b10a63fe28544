/*
 * Resolves each day of a month into a WorkMonthDaySnapshot and splits a monthly pay amount across
 * the snapshot days that count as worked. buildMonthDaySnapshots combines the schedule kind, the
 * resolved start date and three override maps keyed by the date's yyyy-MM-dd string.
 * regularIncomeForDate then needs that same month's list, because the number of payout days and
 * their order decide each day's share.
 */
package com.example.calendarapp.core.models_calendar.work_logic

import com.example.calendarapp.core.models_calendar.WorkCalendar
import com.example.calendarapp.core.models_calendar.work_logic.WorkScheduleCalculator.ShiftType
import java.time.LocalDate
import java.time.YearMonth

object WorkMonthlyPayCalculator {

    fun buildMonthDaySnapshots(
        ym: YearMonth,
        calendar: WorkCalendar,
        firstWorkDay: LocalDate?,
        futureRebuildDays: List<LocalDate>,
        defaultShiftHours: Int,
        workHoursOverrideMap: Map<String, Int>,
        workShiftOverrideMap: Map<String, ShiftType>,
        workCustomPartOverrideMap: Map<String, Int>
    ): List<WorkMonthDaySnapshot> {
        return (1..ym.lengthOfMonth()).map { dayOfMonth ->
            val date = ym.atDay(dayOfMonth)
            val key = date.toString()

            val effectiveStartDate = WorkScheduleCalculator.resolveStartDate(
                firstDay = firstWorkDay,
                futureRebuildDays = futureRebuildDays,
                date = date
            )
            // A null start means no schedule applies to this date yet, which blocks custom parts
            // and default hours below.
            val hasStartedWorking = effectiveStartDate != null

            // The override index, when present, is passed in to pick the part for this day.
            val resolvedCustom = if (WorkCustomScheduleCalculator.isCustomSchedule(calendar) && hasStartedWorking) {
                WorkCustomScheduleCalculator.partForDate(
                    calendar = calendar,
                    firstDay = firstWorkDay,
                    futureRebuildDays = futureRebuildDays,
                    date = date,
                    overrideIndex = workCustomPartOverrideMap[key]
                )
            } else {
                null
            }

            // Custom schedules mark a day DAY or OFF from its part, and free schedules are OFF
            // unless a shift override names the type. Rotating schedules take the calculated type,
            // falling back to DAY when none is returned.
            val shiftType = if (WorkCustomScheduleCalculator.isCustomSchedule(calendar)) {
                val part = resolvedCustom?.part
                if (part == null || WorkCustomScheduleCalculator.isOff(part)) ShiftType.OFF else ShiftType.DAY
            } else if (WorkScheduleCalculator.isFreeSchedule(calendar)) {
                workShiftOverrideMap[key] ?: ShiftType.OFF
            } else if (!hasStartedWorking) {
                // Before rebuild start date work has not started yet, i.e. nothing is paid.
                ShiftType.DAY
            } else {
                WorkScheduleCalculator.effectiveShiftType(
                    calendar = calendar,
                    firstDay = firstWorkDay,
                    futureRebuildDays = futureRebuildDays,
                    date = date,
                    override = workShiftOverrideMap[key]
                ) ?: ShiftType.DAY
            }

            // Free schedules get no default hours, so their paid hours come only from the hours
            // override map.
            val baseHours = if (WorkCustomScheduleCalculator.isCustomSchedule(calendar)) {
                resolvedCustom?.part?.shiftHours?.coerceIn(0, 24) ?: 0
            } else if (WorkScheduleCalculator.isFreeSchedule(calendar)) {
                0
            } else if (!hasStartedWorking || shiftType == ShiftType.OFF) {
                0
            } else {
                defaultShiftHours.coerceIn(0, 24)
            }

            // An hours override wins even on an OFF day, but such a day still earns nothing
            // because payout days also require a non-OFF type.
            val workHours = (workHoursOverrideMap[key] ?: baseHours).coerceIn(0, 24)

            WorkMonthDaySnapshot(date = date, shiftType = shiftType, workHours = workHours)
        }
    }

    fun regularIncomeForDate(
        calendar: WorkCalendar,
        date: LocalDate,
        shiftType: ShiftType,
        workHours: Int,
        monthSnapshots: List<WorkMonthDaySnapshot>
    ): Long {
        if (!WorkPayCalculator.isMonthlyPay(calendar)) return 0L

        val safeHours = workHours.coerceIn(0, 24)
        // The passed shift and hours must qualify on their own, in addition to the date being
        // found among the payout days.
        if (safeHours <= 0 || shiftType == ShiftType.OFF) return 0L

        val monthlyAmount = calendar.dayPay.coerceAtLeast(0L)
        if (monthlyAmount <= 0L) return 0L

        val payoutDays = monthSnapshots
            .filter { it.workHours > 0 && it.shiftType != ShiftType.OFF }
        if (payoutDays.isEmpty()) return 0L

        val index = payoutDays.indexOfFirst { it.date == date }
        if (index < 0) return 0L

        // The remainder of the division goes one unit at a time to the first payout days.
        val base = monthlyAmount / payoutDays.size.toLong()
        val remainder = (monthlyAmount % payoutDays.size.toLong()).toInt()
        return base + if (index < remainder) 1L else 0L
    }
}
