package com.example.calendarapp.core.ui.screens.schedules

import java.time.LocalTime
import java.util.UUID

/**
 * University and Ready are stored as School, so only School and Custom come back from storage.
 */
enum class ScheduleType { School, University, Ready, Custom }

enum class CustomSchedulePeriod { Day, Week, Month }

/**
 * Dates: the days of month listed in datesText. LastDay: the last day of the month, moved back by
 * offsetDays.
 */
enum class CustomMonthRule { Dates, LastDay }

/**
 * Either time may be null; the table then shows "--:--".
 */
data class ScheduleBellRow(val start: LocalTime?, val end: LocalTime?)

data class ScheduleLessonCell(
    val active: Boolean = true,
    val subject: String = "",
    val cabinet: String = ""
)

data class AdditionalLessonRow(
    val id: String = UUID.randomUUID().toString(),
    val start: LocalTime? = null,
    val title: String = "",
    val end: LocalTime? = null,
    val days: Set<Int> = setOf(0)
)

data class CustomScheduleRow(
    val id: String = UUID.randomUUID().toString(),
    val start: LocalTime? = null,
    val title: String = "",
    val done: Boolean = false
)

/**
 * datesText and offsetDays stay as typed and are parsed only when a date is matched.
 */
data class CustomMonthScheduleCard(
    val id: String = UUID.randomUUID().toString(),
    val rows: List<CustomScheduleRow> = defaultCustomDayRows(),
    val rule: CustomMonthRule = CustomMonthRule.Dates,
    val datesText: String = "",
    val offsetDays: String = "0"
)

/**
 * mainLessons is keyed by "dayIndex:bellIndex", where dayIndex runs over weekCount weeks of seven
 * days (0 = Monday of the first week). customWeekRows and additional lesson days use 0..6 from
 * Monday. customCompletions is keyed by "date:scope:rowId".
 */
data class UserScheduleDraft(
    val id: String = nextScheduleId(),
    val title: String = "",
    val type: ScheduleType = ScheduleType.School,
    val weekCount: Int = 1,
    val zeroLessonEnabled: Boolean = false,
    val bells: List<ScheduleBellRow> = listOf(ScheduleBellRow(start = null, end = null)),
    val mainLessons: Map<String, ScheduleLessonCell> = emptyMap(),
    val additionalLessons: List<AdditionalLessonRow> = emptyList(),
    val customPeriod: CustomSchedulePeriod = CustomSchedulePeriod.Day,
    val customTrackDone: Boolean = false,
    val customDayRows: List<CustomScheduleRow> = defaultCustomDayRows(),
    val customWeekRows: Map<Int, List<CustomScheduleRow>> = emptyMap(),
    val customMonthCards: List<CustomMonthScheduleCard> = emptyList(),
    val customCompletions: Map<String, Boolean> = emptyMap()
)

/**
 * Prefixed random UUID, so new schedules don't collide.
 */
fun nextScheduleId(): String = "schedule-${UUID.randomUUID()}"

/**
 * One empty row. Blank titles are filtered out, so it shows nothing until filled.
 */
fun defaultCustomDayRows(): List<CustomScheduleRow> = listOf(CustomScheduleRow())

/**
 * lessonKey(9, 2) is "9:2": the third bell on Wednesday of the second week.
 */
internal fun lessonKey(dayIndex: Int, bellIndex: Int): String = "$dayIndex:$bellIndex"
