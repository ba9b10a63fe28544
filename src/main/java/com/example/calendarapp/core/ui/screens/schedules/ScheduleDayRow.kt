package com.example.calendarapp.core.ui.screens.schedules

import java.time.LocalDate
import java.time.LocalTime
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters

/**
 * One filled row of a schedule day. completionKey is set only for rows whose completion is
 * tracked and a date is known; done then reads customCompletions.
 */
data class ScheduleDayRow(
    val number: String,
    val start: LocalTime?,
    val end: LocalTime?,
    val title: String,
    val cabinet: String = "",
    val showEndTime: Boolean = true,
    val showDone: Boolean = false,
    val done: Boolean = false,
    val completionKey: String? = null
)

/**
 * School schedules of several weeks need the Monday of their first week, else null. Custom
 * schedules use the weekday for the Week period and 0 otherwise.
 */
fun scheduleDayIndexForDate(
    schedule: UserScheduleDraft,
    selectedDate: LocalDate,
    firstWeekStart: LocalDate?
): Int? {
    /**
     * dayOfWeek.value runs from 1 for Monday to 7 for Sunday, so weekday is 0..6 starting on
     * Monday.
     */
    val weekday = selectedDate.dayOfWeek.value - 1
    if (schedule.type == ScheduleType.Custom) {
        return if (schedule.customPeriod == CustomSchedulePeriod.Week) weekday else 0
    }
    /**
     * Clamped the same way as the tab titles, so a stored 0 or 9 still gives indices that have a
     * tab.
     */
    val weeks = schedule.weekCount.coerceIn(1, 4)
    if (weeks == 1) return weekday
    /**
     * firstWeekStart may fall on any day of its week. Snapping it to Monday makes the week
     * difference a whole number.
     */
    val firstMonday = firstWeekStart?.with(TemporalAdjusters.previousOrSame(java.time.DayOfWeek.MONDAY))
        ?: return null
    val weekOffset = ChronoUnit.WEEKS.between(
        firstMonday,
        selectedDate.with(TemporalAdjusters.previousOrSame(java.time.DayOfWeek.MONDAY))
    )
    /**
     * floorMod keeps dates before the first week in range. With 3 weeks, a Wednesday 4 weeks later
     * gives 4 mod 3 = 1, so 1 * 7 + 2 = 9. A week earlier gives -1 mod 3 = 2.
     */
    return Math.floorMod(weekOffset, weeks.toLong()).toInt() * 7 + weekday
}

fun scheduleRowsForDate(
    schedule: UserScheduleDraft,
    date: LocalDate,
    firstWeekStart: LocalDate? = null
): List<ScheduleDayRow> {
    // An unknown day index means no rows, not an error.
    val dayIndex = scheduleDayIndexForDate(schedule, date, firstWeekStart) ?: return emptyList()
    return scheduleRowsForDay(schedule, dayIndex, date)
}

fun hasScheduleRowsForDate(
    schedule: UserScheduleDraft,
    date: LocalDate,
    firstWeekStart: LocalDate?
): Boolean = scheduleRowsForDate(schedule, date, firstWeekStart).isNotEmpty()

@JvmName("hasRowsForDate")
fun UserScheduleDraft.hasScheduleRowsForDate(date: LocalDate, firstWeekStart: LocalDate?): Boolean =
    hasScheduleRowsForDate(this, date, firstWeekStart)

/**
 * The filled rows of one day tab, ordered by start time (rows without a time last). With a date,
 * Month cards are picked by their rule and completions are read for that date; without one,
 * dayIndex is the Month card's position.
 */
internal fun scheduleRowsForDay(
    schedule: UserScheduleDraft,
    dayIndex: Int,
    date: LocalDate?
): List<ScheduleDayRow> {
    // For lesson schedules dayIndex spans several weeks, and % 7 gives the weekday used by
    // customWeekRows and additional lessons. For Month it is a card position, and additional
    // lessons are skipped there.
    val weekday = dayIndex % 7
    val custom = schedule.type == ScheduleType.Custom
    val rows = mutableListOf<ScheduleDayRow>()
    // Rows with blank titles are dropped. A completion key exists only with tracking on and a
    // date, as "date:scope:rowId". Without a key, the row's own done flag is shown.
    fun customRows(scope: String, list: List<CustomScheduleRow>) = list
        .filter { it.title.isNotBlank() }
        .forEach { row ->
            val key = if (schedule.customTrackDone && date != null) "$date:$scope:${row.id}" else null
            rows += ScheduleDayRow(
                number = "",
                start = row.start,
                end = null,
                title = row.title,
                showEndTime = false,
                showDone = schedule.customTrackDone,
                done = if (key != null) schedule.customCompletions[key] == true else row.done,
                completionKey = key
            )
        }
    if (!custom) {
        schedule.bells.forEachIndexed { bellIndex, bell ->
            val cell = schedule.mainLessons[lessonKey(dayIndex, bellIndex)] ?: return@forEachIndexed
            if (!cell.active || cell.subject.isBlank()) return@forEachIndexed
            rows += ScheduleDayRow(
                number = (if (schedule.zeroLessonEnabled) bellIndex else bellIndex + 1).toString(),
                start = bell.start,
                end = bell.end,
                title = cell.subject,
                cabinet = cell.cabinet
            )
        }
    } else when (schedule.customPeriod) {
        CustomSchedulePeriod.Day -> customRows("day", schedule.customDayRows)
        CustomSchedulePeriod.Week -> customRows("week:$weekday", schedule.customWeekRows[weekday].orEmpty())
        CustomSchedulePeriod.Month -> schedule.customMonthCards.forEachIndexed { cardIndex, card ->
            val picked = if (date != null) card.matches(date) else cardIndex == dayIndex
            // The scope holds the card's position, so reordering cards changes the keys of stored
            // completions.
            if (picked) customRows("month:$cardIndex", card.rows)
        }
    }
    // Additional lessons belong to lesson schedules and to custom Week only.
    if (!custom || schedule.customPeriod == CustomSchedulePeriod.Week) {
        schedule.additionalLessons
            .filter { weekday in it.days && it.title.isNotBlank() }
            .forEach { lesson ->
                val key = if (custom && schedule.customTrackDone && date != null) {
                    "$date:week_add:$weekday:${lesson.id}"
                } else null
                // Lesson schedules build no key here, so their additional lessons never show a
                // mark.
                rows += ScheduleDayRow(
                    number = "",
                    start = lesson.start,
                    end = lesson.end,
                    title = lesson.title,
                    showDone = key != null,
                    done = key != null && schedule.customCompletions[key] == true,
                    completionKey = key
                )
            }
    }
    // sortedWith is stable. Rows with the same start keep their insertion order, and rows without
    // a start go last.
    return rows.sortedWith(compareBy(nullsLast()) { it.start })
}

/**
 * datesText lists days of month separated by anything but digits; days past the month's end
 * never match. LastDay counts offsetDays back from the month's last day.
 */
internal fun CustomMonthScheduleCard.matches(date: LocalDate): Boolean = when (rule) {
    // Any run of non-digits separates numbers, so "1, 15;31" gives 1, 15 and 31. A leading
    // separator gives an empty piece, which toIntOrNull drops.
    CustomMonthRule.Dates -> datesText.split(Regex("\\D+"))
        .mapNotNull { it.toIntOrNull() }
        .any { it == date.dayOfMonth }
    CustomMonthRule.LastDay -> {
        // An unparsable offset counts as 0. An offset of 2 matches the 28th in a 30-day month. An
        // offset at or past the month's length never matches.
        val offset = offsetDays.trim().toIntOrNull() ?: 0
        date.dayOfMonth == date.lengthOfMonth() - offset
    }
}
