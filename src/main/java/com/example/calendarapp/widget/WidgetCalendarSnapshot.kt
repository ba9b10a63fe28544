/*
 * Builds a read-only snapshot of one calendar's stored data, so a widget can draw a month and ask
 * questions about single dates. The companion `from` reads the calendar's `extra` string map from
 * `CalendarDataMap` and decodes the day sets that fit the calendar's subtype. It also computes
 * predicted days by blocking on a coroutine and picks the period colors. Fields a subtype does not
 * use stay at their empty or null defaults. The instance methods combine the decoded work fields
 * with a `WorkCalendar` to find a covering vacation, to test whether a date's schedule can be
 * resolved, and to choose the color for a date.
 */
package com.example.calendarapp.widget

import android.content.Context
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.models_calendar.BaseCalendar
import com.example.calendarapp.core.models_calendar.CookingCalendar
import com.example.calendarapp.core.models_calendar.FemaleCalendar
import com.example.calendarapp.core.models_calendar.IntimateCalendar
import com.example.calendarapp.core.models_calendar.WorkCalendar
import com.example.calendarapp.core.models_calendar.WorkVacationEntry
import com.example.calendarapp.core.models_calendar.female_logic.PredictedDaysCalculator
import com.example.calendarapp.core.models_calendar.work_logic.WorkCustomScheduleCalculator
import com.example.calendarapp.core.models_calendar.work_logic.WorkScheduleCalculator
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.runBlocking

/**
 * The two override maps are keyed by `LocalDate.toString()`, the ISO `yyyy-MM-dd` text, so lookups
 * must use that same form.
 */
internal data class WidgetCalendarSnapshot(
    val factualDays: Set<LocalDate> = emptySet(),
    val predictedDays: Set<LocalDate> = emptySet(),
    val factualColor: String? = null,
    val predictedColor: String? = null,
    val intimateDays: Set<LocalDate> = emptySet(),
    val cookingDays: Set<LocalDate> = emptySet(),
    val workFirstDay: LocalDate? = null,
    val workFutureRebuildDays: List<LocalDate> = emptyList(),
    val workShiftOverrides: Map<String, WorkScheduleCalculator.ShiftType> = emptyMap(),
    val workCustomPartOverrides: Map<String, Int> = emptyMap(),
    val workVacations: List<WorkVacationEntry> = emptyList()
) {
    /**
     * Returns the first vacation in list order whose range contains `date`, so when vacations
     * overlap the earlier entry wins; entries whose start or end text fails to parse are skipped
     * instead of throwing.
     */
    fun findWorkVacation(date: LocalDate): WorkVacationEntry? {
        return workVacations.firstOrNull { entry ->
            val start = runCatching { LocalDate.parse(entry.startDate) }.getOrNull() ?: return@firstOrNull false
            val end = runCatching { LocalDate.parse(entry.endDate) }.getOrNull() ?: return@firstOrNull false
            // Both ends are inclusive: a date equal to `start` or to `end` matches.
            !date.isBefore(start) && !date.isAfter(end)
        }
    }

    /**
     * Free schedules need no anchor date, so they are always resolvable; any other schedule needs
     * a start date derived from `workFirstDay` and the rebuild days.
     */
    fun canResolveWorkSchedule(
        calendar: WorkCalendar,
        date: LocalDate
    ): Boolean {
        if (WorkScheduleCalculator.isFreeSchedule(calendar)) return true
        return WorkScheduleCalculator.resolveStartDate(
            firstDay = workFirstDay,
            futureRebuildDays = workFutureRebuildDays,
            date = date
        ) != null
    }

    fun resolveWorkShiftColor(
        calendar: WorkCalendar,
        date: LocalDate
    ): String? {
        // Custom schedules skip the shift-type logic below; a stored per-date part index is passed
        // as the override, and `activeTile` is used when no part resolves.
        if (WorkCustomScheduleCalculator.isCustomSchedule(calendar)) {
            val scheduleType = WorkCustomScheduleCalculator.partForDate(
                calendar = calendar,
                firstDay = workFirstDay,
                futureRebuildDays = workFutureRebuildDays,
                date = date,
                overrideIndex = workCustomPartOverrides[date.toString()]
            )
            return scheduleType?.part?.color ?: calendar.activeTile
        }

        val override = workShiftOverrides[date.toString()]
        // Free schedule: the override, or OFF. No resolvable start: OFF, even if an override
        // exists. Otherwise the calculator decides using the override, and a null result becomes
        // OFF.
        val effectiveType = when {
            WorkScheduleCalculator.isFreeSchedule(calendar) ->
                override ?: WorkScheduleCalculator.ShiftType.OFF
            WorkScheduleCalculator.resolveStartDate(
                firstDay = workFirstDay,
                futureRebuildDays = workFutureRebuildDays,
                date = date
            ) == null -> WorkScheduleCalculator.ShiftType.OFF
            else -> WorkScheduleCalculator.effectiveShiftType(
                calendar = calendar,
                firstDay = workFirstDay,
                futureRebuildDays = workFutureRebuildDays,
                date = date,
                override = override
            ) ?: WorkScheduleCalculator.ShiftType.OFF
        }

        // A non-free schedule with no override for this date counts as started only when
        // `hasConfiguredWorkCycle` says so; if not, the neutral `activeTile` is shown instead of
        // `offColor`.
        val scheduleStarted = override != null
            || WorkScheduleCalculator.isFreeSchedule(calendar)
            || hasConfiguredWorkCycle(calendar)
        if (!scheduleStarted) {
            return calendar.activeTile
        }

        // This `when` is an expression over the enum and must cover every case, so a new
        // `ShiftType` value needs a branch here before the code compiles.
        return when (effectiveType) {
            WorkScheduleCalculator.ShiftType.DAY -> calendar.workDayColor
            WorkScheduleCalculator.ShiftType.NIGHT -> calendar.workNightColor
            WorkScheduleCalculator.ShiftType.OFF -> calendar.offColor
        }
    }

    companion object {
        fun from(
            context: Context,
            month: YearMonth,
            calendar: BaseCalendar,
            calendarData: CalendarDataStorage.CalendarDataMap,
            today: LocalDate
        ): WidgetCalendarSnapshot {
            // A calendar with no stored entry gets an empty map, so every decoded field falls back
            // to empty.
            val extra = calendarData.calendars[calendar.id]?.extra.orEmpty()
            // Period days apply only to female calendars and to intimate calendars with
            // `showPeriods` on.
            val factualDays = when (calendar) {
                is FemaleCalendar -> decodeDateList(extra["factualPeriods"])
                is IntimateCalendar -> if (calendar.showPeriods) decodeDateList(extra["factualPeriods"]) else emptySet()
                else -> emptySet()
            }
            val predictedDays = when (calendar) {
                is FemaleCalendar -> runBlocking {
                    PredictedDaysCalculator.calculatePredictedDays(context, calendar, today, month.year)
                }
                is IntimateCalendar -> if (calendar.showPeriods) {
                    runBlocking {
                        PredictedDaysCalculator.calculatePredictedDays(context, calendar, today, month.year)
                    }
                } else {
                    emptySet()
                }
                else -> emptySet()
            }
            val factualColor = when (calendar) {
                is FemaleCalendar -> calendar.factualColor
                is IntimateCalendar -> calendar.factualColor
                else -> null
            }
            val predictedColor = when (calendar) {
                is FemaleCalendar -> calendar.predictedColor
                is IntimateCalendar -> calendar.predictedColor
                else -> null
            }
            val intimateDays = if (calendar is IntimateCalendar) {
                // Only the keys of the stored intimate-acts map are kept, decoded as dates.
                decodeMapKeys(extra["intimateActs"])
            } else {
                emptySet()
            }
            val cookingDays = if (calendar is CookingCalendar) {
                // Only the keys of the cooking plan are kept, decoded as dates.
                decodeMapKeys(extra["cookingPlan"])
            } else {
                emptySet()
            }
            // The work fields are decoded for every calendar type, not only for `WorkCalendar`.
            return WidgetCalendarSnapshot(
                factualDays = factualDays,
                predictedDays = predictedDays,
                factualColor = factualColor,
                predictedColor = predictedColor,
                intimateDays = intimateDays,
                cookingDays = cookingDays,
                workFirstDay = extra["workFirstDay"]?.parseLocalDate(),
                workFutureRebuildDays = CalendarDataStorage.decodeWorkFutureRebuildDays(extra["workFutureRebuildDays"]),
                workShiftOverrides = CalendarDataStorage.decodeWorkShiftOverrides(extra["workShiftOverrides"]),
                workCustomPartOverrides = CalendarDataStorage.decodeWorkCustomPartOverrides(extra["workCustomPartOverrides"]),
                workVacations = CalendarDataStorage.decodeWorkVacations(extra["workVacations"])
            )
        }
    }
}
