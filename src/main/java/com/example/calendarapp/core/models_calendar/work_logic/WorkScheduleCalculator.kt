/*
 * Works out whether a given date is a day shift, night shift or day off from a repeating cycle of
 * day, night and off counts stored on a WorkCalendar. resolveStartDate first picks which anchor
 * date the cycle counts from. shiftType then places the date inside the cycle. The
 * effectiveShiftType overloads let a per-date override win over the computed value. Free and
 * custom schedules always come out as OFF here, and shift-style schedules skip the night part of
 * the cycle.
 */
package com.example.calendarapp.core.models_calendar.work_logic

import com.example.calendarapp.core.models_calendar.WorkCalendar
import java.time.LocalDate
import java.time.temporal.ChronoUnit

object WorkScheduleCalculator {
    /**
     * storageValue and fromStorageValue map each constant to and from the lowercase text used in
     * storage.
     */
    enum class ShiftType {
        DAY,
        NIGHT,
        OFF;

        val storageValue: String
            get() = when (this) {
                DAY -> "day"
                NIGHT -> "night"
                OFF -> "off"
            }

        companion object {
            /**
             * Matching ignores case, so "Night" also gives NIGHT; null or unknown text gives null
             * instead of throwing.
             */
            fun fromStorageValue(value: String?): ShiftType? {
                return when (value?.lowercase()) {
                    "day" -> DAY
                    "night" -> NIGHT
                    "off" -> OFF
                    else -> null
                }
            }
        }
    }

    fun isDayNightSchedule(calendar: WorkCalendar): Boolean =
        calendar.typeSchedule.lowercase() == "daynight"

    /**
     * Compares the text exactly as passed, so a caller must lowercase it first, as shiftType does.
     */
    fun isShiftSchedule(schedule: String): Boolean =
        schedule.contains("смен") || schedule == "shift"

    fun isFreeSchedule(calendar: WorkCalendar): Boolean =
        isFreeSchedule(calendar.typeSchedule.lowercase())

    fun isCustomSchedule(calendar: WorkCalendar): Boolean =
        isCustomSchedule(calendar.typeSchedule.lowercase())

    private fun isFreeSchedule(schedule: String): Boolean = schedule == "free"

    private fun isCustomSchedule(schedule: String): Boolean = schedule == "custom"

    // The latest rebuild day that is not after the date replaces the start of the cycle.
    fun resolveStartDate(
        firstDay: LocalDate?,
        futureRebuildDays: List<LocalDate>,
        date: LocalDate
    ): LocalDate? {
        // Without a first day there is no cycle at all, so the caller gets null rather than a
        // shift.
        var start = firstDay ?: return null

        for (rebuildDate in futureRebuildDays) {
            // The isAfter(start) check keeps the latest qualifying date whatever the list order;
            // with first day day 1, rebuilds on days 10 and 20 and a query for day 15, the start
            // becomes day 10.
            if (!rebuildDate.isAfter(date) && rebuildDate.isAfter(start)) {
                start = rebuildDate
            }
        }

        return start
    }

    fun shiftType(
        calendar: WorkCalendar,
        firstDay: LocalDate,
        date: LocalDate
    ): ShiftType {
        val typeSchedule = calendar.typeSchedule.lowercase()
        // Custom schedules return OFF here; the vacation code resolves their days through
        // WorkCustomScheduleCalculator instead.
        if (isFreeSchedule(typeSchedule)) return ShiftType.OFF
        if (isCustomSchedule(typeSchedule)) return ShiftType.OFF

        // Negative counts are treated as zero, so a bad value shortens the cycle instead of
        // shifting the phase.
        val days = calendar.workDaysCount.coerceAtLeast(0)
        val nights = calendar.workNightsCount.coerceAtLeast(0)
        val offs = calendar.offDaysCount.coerceAtLeast(0)

        if (isShiftSchedule(typeSchedule)) {
            // Nights are left out of this cycle; with 2 days and 2 offs, diff 5 gives mod 1, which
            // is a DAY.
            val cycle = (days + offs).coerceAtLeast(1)
            val diff = ChronoUnit.DAYS.between(firstDay, date).toInt()
            val mod = floorMod(diff, cycle)
            return if (mod < days) ShiftType.DAY else ShiftType.OFF
        }

        // With 2 days, 2 nights and 2 offs the cycle is 6; diff 9 gives mod 3, a NIGHT. If every
        // count is zero the cycle is forced to 1 and every date is OFF.
        val cycle = (days + nights + offs).coerceAtLeast(1)
        val diff = ChronoUnit.DAYS.between(firstDay, date).toInt()
        val mod = floorMod(diff, cycle)

        return when {
            mod < days -> ShiftType.DAY
            mod < days + nights -> ShiftType.NIGHT
            else -> ShiftType.OFF
        }
    }

    fun effectiveShiftType(
        calendar: WorkCalendar,
        firstDay: LocalDate,
        date: LocalDate,
        override: ShiftType?
    ): ShiftType = override ?: shiftType(calendar, firstDay, date)

    /**
     * Overrides are looked up by the ISO text of the date, so the map keys must use the same
     * yyyy-MM-dd form.
     */
    fun effectiveShiftType(
        calendar: WorkCalendar,
        firstDay: LocalDate,
        date: LocalDate,
        overrides: Map<String, ShiftType>
    ): ShiftType = effectiveShiftType(calendar, firstDay, date, overrides[date.toString()])

    fun effectiveShiftType(
        calendar: WorkCalendar,
        firstDay: LocalDate?,
        futureRebuildDays: List<LocalDate>,
        date: LocalDate,
        override: ShiftType?
    ): ShiftType? {
        // Null propagates when there is no first day, so a caller can tell "no schedule" apart
        // from OFF.
        val startDate = resolveStartDate(firstDay, futureRebuildDays, date) ?: return null
        return effectiveShiftType(calendar, startDate, date, override)
    }

    fun effectiveShiftType(
        calendar: WorkCalendar,
        firstDay: LocalDate?,
        futureRebuildDays: List<LocalDate>,
        date: LocalDate,
        overrides: Map<String, ShiftType>
    ): ShiftType? =
        effectiveShiftType(calendar, firstDay, futureRebuildDays, date, overrides[date.toString()])

    /**
     * Kotlin's % keeps the sign of the dividend, so -1 % 6 is -1; adding mod turns it into 5,
     * which places dates before the start correctly in the cycle.
     */
    private fun floorMod(value: Int, mod: Int): Int {
        val result = value % mod
        return if (result < 0) result + mod else result
    }
}
