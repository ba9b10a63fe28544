/*
 * Validates a comma-separated list of day counts that defines a repeating custom work schedule,
 * pairs each count with stored per-part settings, and finds which part covers a given date.
 * Validation feeds partsForEditing: a valid pattern is merged with the stored parts by position,
 * while an invalid one falls back to the stored parts alone after sanitizing them. partForDate
 * builds on partsForEditing and walks the cycle of parts whose length is nonzero, counting from a
 * first day. Other overloads take a nullable first day, resolved through
 * WorkScheduleCalculator.resolveStartDate, or an override map keyed by the date's ISO string. The
 * object holds no state.
 */
package com.example.calendarapp.core.models_calendar.work_logic

import com.example.calendarapp.core.models_calendar.WorkCalendar
import com.example.calendarapp.core.models_calendar.WorkCustomSchedulePart
import java.time.LocalDate
import java.time.temporal.ChronoUnit

object WorkCustomScheduleCalculator {
    const val TYPE_CUSTOM = "custom"
    const val MAX_PARTS = 20
    const val MAX_DAYS_PER_PART = 365
    const val MAX_CYCLE_DAYS = 3660
    const val MAX_TITLE_LENGTH = 20

    data class PatternValidation(
        val lengths: List<Int>,
        val error: String? = null
    ) {
        val isValid: Boolean get() = error == null
    }

    data class ResolvedPart(
        val index: Int,
        val part: WorkCustomSchedulePart
    )

    fun isCustomSchedule(schedule: String): Boolean =
        schedule.lowercase() == TYPE_CUSTOM

    fun isCustomSchedule(calendar: WorkCalendar): Boolean =
        isCustomSchedule(calendar.typeSchedule)

    // Drops everything after the last digit, so trailing separators or stray characters are ignored.
    fun normalizePattern(pattern: String): String =
        pattern
            .trim()
            .trimEnd { !it.isDigit() }

    /**
     * Checks run in a fixed order, and the first failure returns an empty length list with a
     * user-facing message. For example, " 3,0,4 ," is normalized to "3,0,4" and yields [3, 0, 4]:
     * a zero-length part is allowed as long as at least one part is nonzero.
     */
    fun validatePattern(pattern: String): PatternValidation {
        val normalized = normalizePattern(pattern)
        if (normalized.isBlank()) {
            return PatternValidation(emptyList(), "Введите график через запятую, например 2,2.")
        }
        if (!normalized.all { it.isDigit() || it == ',' }) {
            return PatternValidation(emptyList(), "Можно использовать только цифры и запятые.")
        }
        if (normalized.startsWith(',') || normalized.endsWith(',') || normalized.contains(",,")) {
            return PatternValidation(emptyList(), "Уберите пустые части между запятыми.")
        }

        val rawParts = normalized.split(',')
        // Only digits remain at this point, so a null from toIntOrNull means the number overflows
        // Int.
        val lengths = rawParts.map { it.toIntOrNull() }
        if (lengths.any { it == null }) {
            return PatternValidation(emptyList(), "Проверьте числа: одно из значений слишком большое.")
        }
        val parsed = lengths.filterNotNull()
        if (parsed.isEmpty()) {
            return PatternValidation(emptyList(), "Введите хотя бы одну часть графика.")
        }
        if (parsed.size > MAX_PARTS) {
            return PatternValidation(emptyList(), "Максимум $MAX_PARTS частей графика.")
        }
        if (parsed.any { it < 0 }) {
            return PatternValidation(emptyList(), "Часть графика не может быть меньше 0 дней.")
        }
        if (parsed.any { it > MAX_DAYS_PER_PART }) {
            return PatternValidation(emptyList(), "Одна часть графика не может быть больше $MAX_DAYS_PER_PART дней.")
        }
        if (parsed.all { it == 0 }) {
            return PatternValidation(emptyList(), "Хотя бы одна часть графика должна участвовать в цикле.")
        }
        // The sum cannot overflow, because at most 20 parts of 365 days give 7300.
        if (parsed.sum() > MAX_CYCLE_DAYS) {
            return PatternValidation(emptyList(), "Полный цикл не может быть больше $MAX_CYCLE_DAYS дней.")
        }

        return PatternValidation(parsed)
    }

    fun partsForEditing(calendar: WorkCalendar): List<WorkCustomSchedulePart> {
        val validation = validatePattern(calendar.customSchedulePattern.orEmpty())
        if (validation.isValid) {
            return mergeParts(validation.lengths, calendar.customScheduleParts.orEmpty(), calendar)
        }
        return calendar.customScheduleParts.orEmpty().map { sanitizePart(it) }
    }

    fun mergeParts(
        lengths: List<Int>,
        existingParts: List<WorkCustomSchedulePart>,
        calendar: WorkCalendar
    ): List<WorkCustomSchedulePart> {
        // Stored settings are kept by position and given the new length. Lengths beyond the stored
        // list get default parts, and stored parts beyond the lengths are dropped. With lengths
        // [2,2,1] and two stored parts, the third part is a default part whose color is index 2,
        // the calendar's workNightColor.
        return lengths.mapIndexed { index, length ->
            existingParts.getOrNull(index)
                ?.copy(lengthDays = length)
                ?.let(::sanitizePart)
                ?: defaultPart(index, length, calendar)
        }
    }

    fun partForDate(
        calendar: WorkCalendar,
        firstDay: LocalDate,
        date: LocalDate,
        overrideIndex: Int? = null
    ): ResolvedPart? {
        val parts = partsForEditing(calendar)
        if (parts.isEmpty()) return null

        // An in-range override returns that part directly and skips the cycle, even when the part
        // has zero length. An out-of-range override is ignored.
        overrideIndex
            ?.takeIf { it in parts.indices }
            ?.let { return ResolvedPart(it, parts[it]) }

        // Zero-length parts are left out of the cycle, but the remaining parts keep their original
        // indices.
        val active = parts
            .mapIndexedNotNull { index, part ->
                part.takeIf { it.lengthDays > 0 }?.let { ResolvedPart(index, it) }
            }
        val cycleLength = active.sumOf { it.part.lengthDays }
        if (cycleLength <= 0) return null

        // Dates before firstDay give a negative dayIndex, and floorMod wraps it into the cycle.
        // With parts [2,2], the day before firstDay gives -1, which becomes 3. The running end is
        // 2 after the first part (3 < 2 fails) and 4 after the second (3 < 4 holds), so the second
        // part is returned.
        val dayIndex = ChronoUnit.DAYS.between(firstDay, date).toInt()
        val dayInCycle = dayIndex.floorMod(cycleLength)
        // The first part whose cumulative end lies past the day's position in the cycle covers that day.
        var start = 0
        active.forEach {
            start += it.part.lengthDays
            if (dayInCycle < start) return it
        }
        // dayInCycle always lies in [0, cycleLength), so the loop returns before reaching this
        // line.
        return active.lastOrNull()
    }

    fun partForDate(
        calendar: WorkCalendar,
        firstDay: LocalDate?,
        futureRebuildDays: List<LocalDate>,
        date: LocalDate,
        overrideIndex: Int? = null
    ): ResolvedPart? {
        // When no start date can be resolved for the date, there is no part to return.
        val start = WorkScheduleCalculator.resolveStartDate(
            firstDay,
            futureRebuildDays,
            date
        ) ?: return null
        return partForDate(calendar, start, date, overrideIndex)
    }

    /**
     * Override keys must match LocalDate.toString(), which is the ISO yyyy-MM-dd form.
     */
    fun partForDate(
        calendar: WorkCalendar,
        firstDay: LocalDate,
        date: LocalDate,
        overrides: Map<String, Int>
    ): ResolvedPart? = partForDate(calendar, firstDay, date, overrides[date.toString()])

    fun partForDate(
        calendar: WorkCalendar,
        firstDay: LocalDate?,
        futureRebuildDays: List<LocalDate>,
        date: LocalDate,
        overrides: Map<String, Int>
    ): ResolvedPart? = partForDate(
        calendar = calendar,
        firstDay = firstDay,
        futureRebuildDays = futureRebuildDays,
        date = date,
        overrideIndex = overrides[date.toString()]
    )

    /**
     * Negative hours or pay count as zero, so such a part is treated as off.
     */
    fun isOff(part: WorkCustomSchedulePart): Boolean =
        part.shiftHours.coerceAtLeast(0) == 0 && part.shiftPay.coerceAtLeast(0L) == 0L

    /**
     * A blank title falls back to a 1-based label, and either title is cut to MAX_TITLE_LENGTH
     * characters.
     */
    fun safeTitle(part: WorkCustomSchedulePart, index: Int): String =
        part.title.trim().ifBlank { "Часть ${index + 1}" }.take(MAX_TITLE_LENGTH)

    /**
     * Only #RRGGBB colors are kept, and any other value is replaced with a fixed default color.
     * Length, hours and pay are clamped into their allowed ranges.
     */
    private fun sanitizePart(part: WorkCustomSchedulePart): WorkCustomSchedulePart =
        part.copy(
            lengthDays = part.lengthDays.coerceIn(0, MAX_DAYS_PER_PART),
            title = part.title.trim().take(MAX_TITLE_LENGTH),
            color = part.color.takeIf { it.matches(Regex("^#[0-9A-Fa-f]{6}$")) } ?: "#78A9FF",
            shiftHours = part.shiftHours.coerceIn(0, 24),
            shiftPay = part.shiftPay.coerceIn(0L, 100_000_000_000L)
        )

    private fun defaultPart(index: Int, length: Int, calendar: WorkCalendar): WorkCustomSchedulePart {
        return WorkCustomSchedulePart(
            lengthDays = length,
            title = "",
            color = defaultColor(index, calendar),
            shiftHours = 0,
            shiftPay = 0L
        )
    }

    private fun defaultColor(index: Int, calendar: WorkCalendar): String {
        val colors = listOf(
            calendar.workDayColor,
            calendar.offColor,
            calendar.workNightColor,
            "#FFD166",
            "#8AE6A3",
            "#F7A6B8",
            "#9AD7FF",
            "#D7B7FF"
        )
        // The list has eight entries, so index 8 wraps back to workDayColor.
        return colors[index % colors.size]
    }

    /**
     * Kotlin's % keeps the sign of the dividend, so -1 % 4 is -1, and adding mod turns it into 3.
     * A positive mod is needed, which the cycleLength check before the call ensures.
     */
    private fun Int.floorMod(mod: Int): Int {
        val value = this % mod
        return if (value < 0) value + mod else value
    }
}
