/*
 * Works out the background, text color, border and boldness of each day tile in a calendar grid.
 * Two paths produce the same DayStyle. resolveDayStyle is a suspend function that reads storage
 * for the single date it is given. buildCalendarGridFastData decodes one calendar's stored extras
 * once per display year into a CalendarGridFastData snapshot, which resolveDayStyleFast then reads
 * with no storage access. Both paths pick the first matching background in a fixed priority list,
 * send work calendars through resolveWorkShiftColor, and choose today's text color by a luminance
 * contrast check.
 */
package com.example.calendarapp.core.ui.grid

import android.content.Context
import androidx.compose.ui.graphics.Color
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.data.SchedulesPrefs
import com.example.calendarapp.core.models_calendar.BaseCalendar
import com.example.calendarapp.core.models_calendar.CookingCalendar
import com.example.calendarapp.core.models_calendar.FateCalendar
import com.example.calendarapp.core.models_calendar.FemaleCalendar
import com.example.calendarapp.core.models_calendar.IntimateCalendar
import com.example.calendarapp.core.models_calendar.MainCalendar
import com.example.calendarapp.core.models_calendar.ScheduleCalendar
import com.example.calendarapp.core.models_calendar.WorkCalendar
import com.example.calendarapp.core.models_calendar.WorkVacationEntry
import com.example.calendarapp.core.models_calendar.female_logic.PredictedDaysCalculator
import com.example.calendarapp.core.models_calendar.work_logic.WorkCustomScheduleCalculator
import com.example.calendarapp.core.models_calendar.work_logic.WorkScheduleCalculator
import com.example.calendarapp.core.ui.TodayFallbackYellow
import com.example.calendarapp.core.ui.YearHeaderAccentColor
import com.example.calendarapp.core.ui.screens.schedules.UserScheduleDraft
import com.example.calendarapp.core.ui.screens.schedules.hasScheduleRowsForDate
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.ChronoUnit
import kotlin.math.pow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * Keys into a calendar entry's extra map. Each value is a raw JSON string, decoded by the helpers
 * at the end of this file.
 */
private const val EXTRA_FACTUAL_PERIODS = "factualPeriods"
private const val EXTRA_INTIMATE_ACTS = "intimateActs"
private const val EXTRA_COOKING_PLAN = "cookingPlan"
private const val EXTRA_WORK_SHIFT_OVERRIDES = "workShiftOverrides"
private const val EXTRA_WORK_CUSTOM_PART_OVERRIDES = "workCustomPartOverrides"
private const val EXTRA_WORK_VACATIONS = "workVacations"
private const val EXTRA_WORK_FIRST_DAY = "workFirstDay"
private const val EXTRA_WORK_FUTURE_REBUILD_DAYS = "workFutureRebuildDays"
private const val EXTRA_WORK_HOURS = "workWorkHours"
private const val EXTRA_WORK_OVERTIME_HOURS = "workOvertimeHours"

/**
 * Contrast ratios from contrastRatio range from 1 (identical luminance) to 21 (black on white).
 * Today's accent text is kept only at 2.4 or more.
 */
private const val MinTodayTextContrast = 2.4

/**
 * Storage-backed path. Every call reloads factual days, predicted days, schedules and work data
 * for one date, so the cost grows with the number of tiles styled.
 */
suspend fun resolveDayStyle(
    context: Context,
    date: LocalDate?,
    monthShown: YearMonth,
    today: LocalDate,
    currentMonth: YearMonth,
    calendar: BaseCalendar,
    displayYear: Int
): DayStyle {
    // A null date gets only the empty-tile background and past-text color. It has no border and is
    // not bold, even in the current month.
    if (date == null) {
        return DayStyle(
            backgroundColor = safeParsedColor(calendar.emptyTile, "#FFF7D3"),
            textColor = safeParsedColor(calendar.textPast, "#B9B4B4")
        )
    }

    // Period visuals apply to every FemaleCalendar, but to an IntimateCalendar only while
    // showPeriods is on.
    val showFactualVisuals = when (calendar) {
        is FemaleCalendar -> true
        is IntimateCalendar -> calendar.showPeriods
        else -> false
    }
    // takeIf yields null when periods are hidden, so safeParsedColor would fall back to
    // activeTile. In that case isFactual is false anyway, so that fallback is not reached.
    val factualTileColor = when (calendar) {
        is FemaleCalendar -> calendar.factualColor
        is IntimateCalendar -> calendar.factualColor.takeIf { calendar.showPeriods }
        else -> null
    }
    val predictedTileColor = when (calendar) {
        is FemaleCalendar -> calendar.predictedColor
        is IntimateCalendar -> calendar.predictedColor.takeIf { calendar.showPeriods }
        else -> null
    }

    // The storage read is skipped for calendars without period visuals, and the empty set makes
    // isFactual false.
    val factualDays = if (showFactualVisuals) {
        CalendarDataStorage.getFactualDays(context, calendar.id)
    } else {
        emptySet()
    }
    // This path takes predictions from PredictedDaysCalculator, while the fast path computes them
    // with the local calculatePredictedDays.
    val predictedDays = if (showFactualVisuals) {
        PredictedDaysCalculator.calculatePredictedDays(
            context = context,
            calendar = calendar,
            today = today,
            displayYear = displayYear
        )
    } else {
        emptySet()
    }
    val isToday = date == today
    // isMonthNormal marks months before the current one. isFutureOrCurrent is its exact
    // complement, so one of the two always holds.
    val isMonthNormal = monthShown < currentMonth
    val isFutureOrCurrent = monthShown >= currentMonth
    val isFactual = showFactualVisuals && factualDays.contains(date)
    val isPredicted = showFactualVisuals && predictedDays.contains(date)
    val intimateDays = if (calendar is IntimateCalendar) {
        CalendarDataStorage.getIntimateDays(context, calendar.id)
    } else {
        emptySet()
    }
    val isIntimateDay = calendar is IntimateCalendar && intimateDays.contains(date)
    val cookingPlan = if (calendar is CookingCalendar) {
        CalendarDataStorage.getCookingPlanForDate(context, calendar.id, date)
    } else {
        emptyList()
    }
    val isCookingPlanDay = calendar is CookingCalendar && cookingPlan.isNotEmpty()
    // True when at least one schedule listed in scheduleIds has rows on this date. An unparseable
    // week-start key becomes null instead of throwing.
    val isScheduleDay = if (calendar is ScheduleCalendar && calendar.scheduleIds.isNotEmpty()) {
        val selectedIds = calendar.scheduleIds.toSet()
        // Every stored schedule is loaded and scanned. The id check inside the lambda keeps only
        // the selected ones.
        SchedulesPrefs.getSchedules(context).any { schedule ->
            val weekStart = calendar.scheduleWeekStarts[schedule.id]?.let { dateKey ->
                runCatching { LocalDate.parse(dateKey) }.getOrNull()
            }
            schedule.id in selectedIds && schedule.hasScheduleRowsForDate(date, weekStart)
        }
    } else {
        false
    }
    val workFirstDay = if (calendar is WorkCalendar) {
        CalendarDataStorage.getWorkFirstDay(context, calendar.id)
    } else {
        null
    }
    val workFutureRebuildDays = if (calendar is WorkCalendar) {
        CalendarDataStorage.getWorkFutureRebuildDays(context, calendar.id)
    } else {
        emptyList()
    }
    // The anchor is the start of the work pattern that applies to this date, taken from the first
    // day and any future rebuild days. A null anchor means no rotating pattern covers the date.
    val workAnchorDate = if (calendar is WorkCalendar) {
        WorkScheduleCalculator.resolveStartDate(
            firstDay = workFirstDay,
            futureRebuildDays = workFutureRebuildDays,
            date = date
        )
    } else {
        null
    }
    val isFreeWorkSchedule = calendar is WorkCalendar &&
        WorkScheduleCalculator.isFreeSchedule(calendar)
    val isCustomWorkSchedule = calendar is WorkCalendar &&
        WorkCustomScheduleCalculator.isCustomSchedule(calendar)
    // Shift overrides are read only when the tile will actually be colored by shift, which is when
    // there is an anchor or the schedule is free.
    val workShiftOverride = if (calendar is WorkCalendar && (workAnchorDate != null || isFreeWorkSchedule)) {
        CalendarDataStorage.getWorkShiftOverride(context, calendar.id, date)
    } else {
        null
    }
    // Part overrides apply only to custom schedules, and only where an anchor exists to count
    // parts from.
    val workCustomPartOverride = if (
        calendar is WorkCalendar &&
        isCustomWorkSchedule &&
        workAnchorDate != null
    ) {
        CalendarDataStorage.getWorkCustomPartOverride(context, calendar.id, date)
    } else {
        null
    }
    val workVacationEntry = if (calendar is WorkCalendar) {
        CalendarDataStorage.getWorkVacationForDate(context, calendar.id, date)
    } else {
        null
    }

    // The first matching branch wins. For example, an intimate-act day that is also a factual
    // period day shows sexColor, and a vacation day shows vacationColor instead of its shift
    // color.
    val background = when {
        calendar is IntimateCalendar && isIntimateDay -> safeParsedColor(calendar.sexColor, calendar.activeTile)
        calendar is WorkCalendar && workVacationEntry != null -> {
            safeParsedColor(calendar.vacationColor, "#FFDFA8")
        }
        // Shift colors are returned as strings, and an unparseable one falls back to activeTile.
        calendar is WorkCalendar && (workAnchorDate != null || isFreeWorkSchedule) -> {
            val shiftColor = resolveWorkShiftColor(
                schedule = calendar,
                firstWorkDay = workFirstDay,
                futureRebuildDays = workFutureRebuildDays,
                date = date,
                userOverride = workShiftOverride,
                customPartOverride = workCustomPartOverride
            )
            safeParsedColor(shiftColor, calendar.activeTile)
        }
        calendar is CookingCalendar && isCookingPlanDay -> {
            safeParsedColor(calendar.cookingDayColor, calendar.activeTile)
        }
        calendar is ScheduleCalendar && isScheduleDay -> {
            safeParsedColor(calendar.scheduleDayColor, calendar.activeTile)
        }
        // For calendar types with no specific match, factual days outrank predicted ones, which in
        // turn outrank plain month coloring.
        isFactual -> safeParsedColor(factualTileColor, calendar.activeTile)
        isPredicted -> safeParsedColor(predictedTileColor, calendar.activeTile)
        isMonthNormal -> safeParsedColor(calendar.pastTile, calendar.activeTile)
        isFutureOrCurrent -> safeParsedColor(calendar.activeTile, "#FDEA09")
        else -> safeParsedColor(calendar.emptyTile, calendar.pastTile)
    }

    // Past months use the past text color. Current and future months use the active text color.
    val content = when {
        isMonthNormal -> safeParsedColor(calendar.textPast, "#B9B4B4")
        else -> safeParsedColor(calendar.textActive, "#4D4D4D")
    }
    // On today's tile the accent color is used only when it reaches MinTodayTextContrast against
    // the chosen background. Otherwise TodayFallbackYellow replaces the normal content color.
    val contentWithTodayContrast = if (isToday) {
        if (hasEnoughContrast(YearHeaderAccentColor, background)) {
            YearHeaderAccentColor
        } else {
            TodayFallbackYellow
        }
    } else {
        content
    }
    // Only today's tile gets a border. It is also the only tile drawn bold.
    val todayTileBorder = if (isToday) {
        safeParsedColor(calendar.todayBorder, "#818181")
    } else {
        null
    }

    return DayStyle(
        backgroundColor = background,
        textColor = contentWithTodayContrast,
        borderColor = todayTileBorder,
        fontWeightBold = isToday
    )
}

/**
 * Decodes every date-based value for one calendar and one displayYear up front. With no entry for
 * calendar.id, extra is null and each decoder returns an empty result, so tiles show only month
 * coloring and the caller-supplied indicators.
 */
fun buildCalendarGridFastData(
    calendar: BaseCalendar,
    calendarData: CalendarDataStorage.CalendarDataMap,
    displayYear: Int,
    schedules: List<UserScheduleDraft> = emptyList(),
    notes: List<CalendarDataStorage.Note> = emptyList(),
    birthdays: Set<LocalDate> = emptySet(),
    holidays: Set<LocalDate> = emptySet()
): CalendarGridFastData {
    val entry = calendarData.calendars[calendar.id]
    val extra = entry?.extra
    val indicators = buildIndicatorData(
        calendarEntry = entry,
        displayYear = displayYear,
        notes = notes,
        birthdays = birthdays,
        holidays = holidays
    )
    return when (calendar) {
        is FemaleCalendar -> {
            // Female predictions are derived here from the decoded factual days and the calendar's
            // cycle and period lengths, clipped to displayYear.
            val factualDays = decodeDateSet(extra?.get(EXTRA_FACTUAL_PERIODS))
            CalendarGridFastData.Female(
                calendarId = calendar.id,
                indicators = indicators,
                factualDays = factualDays,
                predictedDays = calculatePredictedDays(
                    factualDays = factualDays,
                    cycleLength = calendar.cycleLength,
                    periodLength = calendar.periodLength,
                    displayYear = displayYear
                )
            )
        }

        is IntimateCalendar -> {
            // With showPeriods off, both period sets stay empty, so the fast path never paints
            // period colors for this calendar.
            val factualDays = if (calendar.showPeriods) {
                decodeDateSet(extra?.get(EXTRA_FACTUAL_PERIODS))
            } else {
                emptySet()
            }
            CalendarGridFastData.Intimate(
                calendarId = calendar.id,
                indicators = indicators,
                intimateDays = decodeDateKeySet(extra?.get(EXTRA_INTIMATE_ACTS)),
                factualDays = factualDays,
                predictedDays = if (calendar.showPeriods) {
                    calculatePredictedDays(
                        factualDays = factualDays,
                        cycleLength = calendar.cycleLength,
                        periodLength = calendar.periodLength,
                        displayYear = displayYear
                    )
                } else {
                    emptySet()
                }
            )
        }

        is CookingCalendar -> CalendarGridFastData.Cooking(
            calendarId = calendar.id,
            indicators = indicators,
            cookingPlanDates = decodeDateKeySet(extra?.get(EXTRA_COOKING_PLAN))
        )

        is ScheduleCalendar -> CalendarGridFastData.Schedule(
            calendarId = calendar.id,
            indicators = indicators,
            schedulePlanDates = buildSchedulePlanDates(
                calendar = calendar,
                schedules = schedules,
                displayYear = displayYear
            )
        )

        is WorkCalendar -> {
            val shiftOverrides = CalendarDataStorage.decodeWorkShiftOverrides(
                raw = extra?.get(EXTRA_WORK_SHIFT_OVERRIDES)
            )
            val customPartOverrides = CalendarDataStorage.decodeWorkCustomPartOverrides(
                raw = extra?.get(EXTRA_WORK_CUSTOM_PART_OVERRIDES)
            )
            val vacations = CalendarDataStorage.decodeWorkVacations(
                raw = extra?.get(EXTRA_WORK_VACATIONS)
            )
            // Overtime entries with zero or negative hours are dropped, so they do not mark a tile
            // as edited.
            val overtimeHours = decodeIntMap(extra?.get(EXTRA_WORK_OVERTIME_HOURS))
                .filterValues { hours -> hours > 0 }
            val workHours = decodeIntMap(extra?.get(EXTRA_WORK_HOURS))
            // The union of every date key holding a work edit. Extra income and expense entries
            // count only when non-zero, while work-hour entries count even when zero.
            val workDateKeys = buildSet {
                addAll(overtimeHours.keys)
                addAll(workHours.keys)
                addAll(shiftOverrides.keys)
                addAll(customPartOverrides.keys)
                addAll(
                    CalendarDataStorage.decodeWorkExtraIncomeMap(extra)
                        .filterValues { it != 0L }
                        .keys
                )
                addAll(
                    CalendarDataStorage.decodeWorkExpenseMap(extra)
                        .filterValues { it != 0L }
                        .keys
                )
            }.toSet()
            // workEditDateKeys is filled only for work calendars; every other calendar keeps the
            // empty set from buildIndicatorData.
            CalendarGridFastData.Work(
                calendarId = calendar.id,
                indicators = indicators.copy(workEditDateKeys = workDateKeys),
                firstWorkDay = extra?.get(EXTRA_WORK_FIRST_DAY)?.let { dateKey ->
                    runCatching { LocalDate.parse(dateKey) }.getOrNull()
                },
                futureRebuildDays = CalendarDataStorage.decodeWorkFutureRebuildDays(
                    raw = extra?.get(EXTRA_WORK_FUTURE_REBUILD_DAYS)
                ),
                shiftOverrides = shiftOverrides,
                customPartOverrides = customPartOverrides,
                vacationsByDate = indexVacationsForYear(
                    vacations = vacations,
                    displayYear = displayYear
                )
            )
        }

        is FateCalendar -> CalendarGridFastData.Basic(calendar.id, indicators)
        is MainCalendar -> CalendarGridFastData.Basic(calendar.id, indicators)
        else -> CalendarGridFastData.Basic(calendar.id, indicators)
    }
}

/**
 * Returns null when there is no snapshot or the snapshot belongs to another calendar, so a stale
 * snapshot never colors the wrong calendar. The color order otherwise matches resolveDayStyle.
 */
fun resolveDayStyleFast(
    date: LocalDate?,
    monthShown: YearMonth,
    today: LocalDate,
    currentMonth: YearMonth,
    calendar: BaseCalendar,
    fastData: CalendarGridFastData?
): DayStyle? {
    if (fastData == null || fastData.calendarId != calendar.id) return null
    if (date == null) {
        return DayStyle(
            backgroundColor = safeParsedColor(calendar.emptyTile, "#FFF7D3"),
            textColor = safeParsedColor(calendar.textPast, "#B9B4B4")
        )
    }

    // ISO yyyy-MM-dd form, the same format as the keys of the decoded work maps.
    val dateKey = date.toString()
    val isToday = date == today
    val isMonthNormal = monthShown < currentMonth
    val isFutureOrCurrent = monthShown >= currentMonth
    // Each branch checks both the calendar type and the snapshot type, so a snapshot of another
    // kind falls through to month coloring.
    val background = when {
        calendar is FemaleCalendar && fastData is CalendarGridFastData.Female &&
            date in fastData.factualDays -> safeParsedColor(calendar.factualColor, calendar.activeTile)
        calendar is FemaleCalendar && fastData is CalendarGridFastData.Female &&
            date in fastData.predictedDays -> safeParsedColor(calendar.predictedColor, calendar.activeTile)
        calendar is IntimateCalendar && fastData is CalendarGridFastData.Intimate &&
            date in fastData.intimateDays -> safeParsedColor(calendar.sexColor, calendar.activeTile)
        calendar is IntimateCalendar && fastData is CalendarGridFastData.Intimate &&
            calendar.showPeriods && date in fastData.factualDays -> {
            safeParsedColor(calendar.factualColor, calendar.activeTile)
        }
        calendar is IntimateCalendar && fastData is CalendarGridFastData.Intimate &&
            calendar.showPeriods && date in fastData.predictedDays -> {
            safeParsedColor(calendar.predictedColor, calendar.activeTile)
        }
        // This branch always returns a color for work calendars, so their past, future and empty
        // coloring is handled inside resolveWorkBackgroundColor.
        calendar is WorkCalendar && fastData is CalendarGridFastData.Work -> {
            resolveWorkBackgroundColor(
                schedule = calendar,
                data = fastData,
                date = date,
                dateKey = dateKey,
                isMonthNormal = isMonthNormal,
                isFutureOrCurrent = isFutureOrCurrent
            )
        }
        calendar is CookingCalendar && fastData is CalendarGridFastData.Cooking &&
            date in fastData.cookingPlanDates -> safeParsedColor(calendar.cookingDayColor, calendar.activeTile)
        calendar is ScheduleCalendar && fastData is CalendarGridFastData.Schedule &&
            date in fastData.schedulePlanDates -> safeParsedColor(calendar.scheduleDayColor, calendar.activeTile)
        isMonthNormal -> safeParsedColor(calendar.pastTile, calendar.activeTile)
        isFutureOrCurrent -> safeParsedColor(calendar.activeTile, "#FDEA09")
        else -> safeParsedColor(calendar.emptyTile, calendar.pastTile)
    }
    val content = when {
        isMonthNormal -> safeParsedColor(calendar.textPast, "#B9B4B4")
        else -> safeParsedColor(calendar.textActive, "#4D4D4D")
    }
    val contentWithTodayContrast = if (isToday) {
        if (hasEnoughContrast(YearHeaderAccentColor, background)) {
            YearHeaderAccentColor
        } else {
            TodayFallbackYellow
        }
    } else {
        content
    }

    return DayStyle(
        backgroundColor = background,
        textColor = contentWithTodayContrast,
        borderColor = if (isToday) safeParsedColor(calendar.todayBorder, "#818181") else null,
        fontWeightBold = isToday
    )
}

/**
 * Mirrors the work branches of resolveDayStyle, but reads overrides and vacations from the
 * snapshot instead of storage.
 */
private fun resolveWorkBackgroundColor(
    schedule: WorkCalendar,
    data: CalendarGridFastData.Work,
    date: LocalDate,
    dateKey: String,
    isMonthNormal: Boolean,
    isFutureOrCurrent: Boolean
): Color {
    val vacation = data.vacationsByDate[dateKey]
    // A vacation outranks any shift color, as in the storage-backed path.
    if (vacation != null) {
        return safeParsedColor(schedule.vacationColor, "#FFDFA8")
    }
    val workAnchorDate = WorkScheduleCalculator.resolveStartDate(
        firstDay = data.firstWorkDay,
        futureRebuildDays = data.futureRebuildDays,
        date = date
    )
    val isFreeWorkSchedule = WorkScheduleCalculator.isFreeSchedule(schedule)
    val isCustomWorkSchedule = WorkCustomScheduleCalculator.isCustomSchedule(schedule)
    // The same gating as the storage path: an override matters only when a shift color will be
    // drawn.
    val shiftOverride = if (workAnchorDate != null || isFreeWorkSchedule) {
        data.shiftOverrides[dateKey]
    } else {
        null
    }
    val customPartOverride = if (isCustomWorkSchedule && workAnchorDate != null) {
        data.customPartOverrides[dateKey]
    } else {
        null
    }

    return when {
        // Without an anchor and outside a free schedule, the tile gets ordinary month coloring
        // instead of an off-day color.
        workAnchorDate != null || isFreeWorkSchedule -> {
            val shiftColor = resolveWorkShiftColor(
                schedule = schedule,
                firstWorkDay = data.firstWorkDay,
                futureRebuildDays = data.futureRebuildDays,
                date = date,
                userOverride = shiftOverride,
                customPartOverride = customPartOverride
            )
            safeParsedColor(shiftColor, schedule.activeTile)
        }
        isMonthNormal -> safeParsedColor(schedule.pastTile, schedule.activeTile)
        isFutureOrCurrent -> safeParsedColor(schedule.activeTile, "#FDEA09")
        else -> safeParsedColor(schedule.emptyTile, schedule.pastTile)
    }
}

/**
 * Returns a raw color string, which callers parse with activeTile as the fallback. Custom
 * schedules take a separate route from day, night and off schedules.
 */
private fun resolveWorkShiftColor(
    schedule: WorkCalendar,
    firstWorkDay: LocalDate?,
    futureRebuildDays: List<LocalDate>,
    date: LocalDate,
    userOverride: WorkScheduleCalculator.ShiftType?,
    customPartOverride: Int?
): String {
    // The color comes from the part chosen for the date, with overrideIndex letting a stored part
    // override win. If no part or color resolves, activeTile is used.
    if (WorkCustomScheduleCalculator.isCustomSchedule(schedule)) {
        return WorkCustomScheduleCalculator
            .partForDate(
                calendar = schedule,
                firstDay = firstWorkDay,
                futureRebuildDays = futureRebuildDays,
                date = date,
                overrideIndex = customPartOverride
            )
            ?.part
            ?.color
            ?: schedule.activeTile
    }

    // In a free schedule a day is off unless the user set a shift. In a rotating schedule a date
    // with no anchor counts as off, and a null effective type also becomes OFF.
    val shiftType = if (WorkScheduleCalculator.isFreeSchedule(schedule)) {
        userOverride ?: WorkScheduleCalculator.ShiftType.OFF
    } else if (
        WorkScheduleCalculator.resolveStartDate(
            firstDay = firstWorkDay,
            futureRebuildDays = futureRebuildDays,
            date = date
        ) == null
    ) {
        WorkScheduleCalculator.ShiftType.OFF
    } else {
        WorkScheduleCalculator.effectiveShiftType(
            calendar = schedule,
            firstDay = firstWorkDay,
            futureRebuildDays = futureRebuildDays,
            date = date,
            override = userOverride
        ) ?: WorkScheduleCalculator.ShiftType.OFF
    }
    // With no override and no cycle lengths set, the tile keeps activeTile instead of looking like
    // an off day. For example, workDaysCount 0 and offDaysCount 0 produce activeTile.
    if (
        userOverride == null &&
        !WorkScheduleCalculator.isFreeSchedule(schedule) &&
        !hasConfiguredWorkCycle(schedule)
    ) {
        return schedule.activeTile
    }
    return when (shiftType) {
        WorkScheduleCalculator.ShiftType.DAY -> schedule.workDayColor
        WorkScheduleCalculator.ShiftType.NIGHT -> schedule.workNightColor
        WorkScheduleCalculator.ShiftType.OFF -> schedule.offColor
    }
}

/**
 * Reports whether the calendar has any cycle to repeat. Day-night schedules count night shifts as
 * well; other schedules count only work days and off days.
 */
private fun hasConfiguredWorkCycle(schedule: WorkCalendar): Boolean {
    return when {
        WorkCustomScheduleCalculator.isCustomSchedule(schedule) -> {
            WorkCustomScheduleCalculator.partsForEditing(schedule).isNotEmpty()
        }
        WorkScheduleCalculator.isDayNightSchedule(schedule) -> {
            schedule.workDaysCount + schedule.workNightsCount + schedule.offDaysCount > 0
        }
        else -> schedule.workDaysCount + schedule.offDaysCount > 0
    }
}

private fun hasEnoughContrast(foreground: Color, background: Color): Boolean {
    return contrastRatio(foreground, background) >= MinTodayTextContrast
}

/**
 * Adds 0.05 to both luminances and divides the lighter by the darker. For example, white on black
 * gives (1 + 0.05) / (0 + 0.05) = 21.
 */
private fun contrastRatio(foreground: Color, background: Color): Double {
    val foregroundLuminance = relativeLuminance(foreground)
    val backgroundLuminance = relativeLuminance(background)
    val lighter = maxOf(foregroundLuminance, backgroundLuminance)
    val darker = minOf(foregroundLuminance, backgroundLuminance)
    return (lighter + 0.05) / (darker + 0.05)
}

/**
 * Weighted sum of the linearized red, green and blue channels, with green weighted most heavily.
 */
private fun relativeLuminance(color: Color): Double {
    return 0.2126 * relativeLuminanceChannel(color.red) +
        0.7152 * relativeLuminanceChannel(color.green) +
        0.0722 * relativeLuminanceChannel(color.blue)
}

/**
 * Takes a channel in 0..1 and undoes sRGB gamma. Small values are scaled linearly; larger ones use
 * the power curve, so 0.5 gives about 0.214.
 */
private fun relativeLuminanceChannel(channel: Float): Double {
    val value = channel.toDouble()
    return if (value <= 0.03928) {
        value / 12.92
    } else {
        ((value + 0.055) / 1.055).pow(2.4)
    }
}

/**
 * A null or blank raw value uses the fallback directly. A raw value that fails to parse is
 * replaced by the fallback. The fallback is parsed outside the try, so it must itself be a valid
 * color string.
 */
private fun safeParsedColor(raw: String?, fallback: String): Color {
    val value = raw?.takeIf { it.isNotBlank() } ?: fallback
    return try {
        Color(android.graphics.Color.parseColor(value))
    } catch (_: Throwable) {
        Color(android.graphics.Color.parseColor(fallback))
    }
}

private fun buildIndicatorData(
    calendarEntry: CalendarDataStorage.CalendarEntry?,
    displayYear: Int,
    notes: List<CalendarDataStorage.Note>,
    birthdays: Set<LocalDate>,
    holidays: Set<LocalDate>
): CalendarGridIndicatorData {
    // Only reminders flagged to show on the tile are considered.
    val reminders = CalendarDataStorage.extractReminders(calendarEntry)
        .filter { reminder -> reminder.showOnTile }
    // Scans every day of displayYear and tests each reminder against it. For example, a leap year
    // with 3 reminders makes up to 366 × 3 reminderOccursOn calls.
    val reminderDates = buildSet {
        if (reminders.isNotEmpty()) {
            var currentDate = LocalDate.of(displayYear, 1, 1)
            val lastDate = LocalDate.of(displayYear, 12, 31)
            while (!currentDate.isAfter(lastDate)) {
                if (reminders.any { reminder -> CalendarDataStorage.reminderOccursOn(reminder, currentDate) }) {
                    add(currentDate)
                }
                currentDate = currentDate.plusDays(1)
            }
        }
    }

    return CalendarGridIndicatorData(
        noteDateKeys = notes
            .filter { note -> note.text.isNotBlank() && note.date.startsWith("$displayYear-") }
            .map { note -> note.date }
            .toSet(),
        reminderDates = reminderDates,
        birthdays = birthdays.filter { date -> date.year == displayYear }.toSet(),
        holidays = holidays.filter { date -> date.year == displayYear }.toSet(),
        workEditDateKeys = emptySet()
    )
}

/**
 * Any decoding error discards the whole map, not just the bad entry.
 */
private fun decodeIntMap(raw: String?): Map<String, Int> {
    return try {
        if (raw.isNullOrBlank()) emptyMap()
        else Json.decodeFromString<Map<String, Int>>(raw)
    } catch (_: Throwable) {
        emptyMap()
    }
}

/**
 * Keys each vacation day of displayYear to its entry. Reversed start and end dates are reordered,
 * ranges are clipped to the year, and unparseable dates skip that vacation.
 */
private fun indexVacationsForYear(
    vacations: List<WorkVacationEntry>,
    displayYear: Int
): Map<String, WorkVacationEntry> {
    if (vacations.isEmpty()) return emptyMap()
    val yearStart = LocalDate.of(displayYear, 1, 1)
    val yearEnd = LocalDate.of(displayYear, 12, 31)
    return buildMap {
        vacations.forEach { vacation ->
            val start = runCatching { LocalDate.parse(vacation.startDate) }.getOrNull() ?: return@forEach
            val end = runCatching { LocalDate.parse(vacation.endDate) }.getOrNull() ?: return@forEach
            // For example, 2023-12-30 to 2024-01-02 indexed for 2024 yields the keys 2024-01-01
            // and 2024-01-02. A range entirely outside the year leaves the start after the end, so
            // the loop adds nothing.
            val normalizedStart = minOf(start, end).coerceAtLeast(yearStart)
            val normalizedEnd = maxOf(start, end).coerceAtMost(yearEnd)
            var current = normalizedStart
            while (!current.isAfter(normalizedEnd)) {
                // When vacations overlap, the earlier one in the list keeps the day.
                putIfAbsent(current.toString(), vacation)
                current = current.plusDays(1)
            }
        }
    }
}

/**
 * Expects a JSON array of ISO date strings. A bad element is dropped on its own, while malformed
 * JSON yields an empty set.
 */
private fun decodeDateSet(raw: String?): Set<LocalDate> {
    return try {
        if (raw.isNullOrBlank()) emptySet()
        else Json.decodeFromString<List<String>>(raw)
            .mapNotNull { value -> runCatching { LocalDate.parse(value) }.getOrNull() }
            .toSet()
    } catch (_: Throwable) {
        emptySet()
    }
}

/**
 * Expects a JSON object whose keys are ISO dates. Keys that are not dates are dropped.
 */
private fun decodeDateKeySet(raw: String?): Set<LocalDate> {
    return try {
        if (raw.isNullOrBlank()) emptySet()
        else Json.decodeFromString<Map<String, JsonElement>>(raw)
            .keys
            .mapNotNull { value -> runCatching { LocalDate.parse(value) }.getOrNull() }
            .toSet()
    } catch (_: Throwable) {
        emptySet()
    }
}

/**
 * Marks every day of displayYear on which at least one selected schedule has rows. Ids in
 * scheduleIds with no matching draft are ignored.
 */
private fun buildSchedulePlanDates(
    calendar: ScheduleCalendar,
    schedules: List<UserScheduleDraft>,
    displayYear: Int
): Set<LocalDate> {
    if (calendar.scheduleIds.isEmpty() || schedules.isEmpty()) return emptySet()
    val selectedIds = calendar.scheduleIds.toSet()
    val selectedSchedules = schedules.filter { schedule -> schedule.id in selectedIds }
    if (selectedSchedules.isEmpty()) return emptySet()
    // Each schedule's week start is parsed once here instead of on every day; unparseable values
    // become null.
    val weekStarts = calendar.scheduleWeekStarts.mapValues { (_, dateKey) ->
        runCatching { LocalDate.parse(dateKey) }.getOrNull()
    }

    return buildSet {
        var date = LocalDate.of(displayYear, 1, 1)
        val lastDate = LocalDate.of(displayYear, 12, 31)
        while (!date.isAfter(lastDate)) {
            if (selectedSchedules.any { schedule -> schedule.hasScheduleRowsForDate(date, weekStarts[schedule.id]) }) {
                add(date)
            }
            date = date.plusDays(1)
        }
    }
}

/**
 * Projects future periods from the start of the latest continuous run of factual days. Each
 * cycleLength days it marks periodLength days, keeping only those inside displayYear.
 */
private fun calculatePredictedDays(
    factualDays: Set<LocalDate>,
    cycleLength: Int,
    periodLength: Int,
    displayYear: Int
): Set<LocalDate> {
    if (factualDays.isEmpty() || cycleLength <= 0 || periodLength <= 0) return emptySet()
    val sortedDays = factualDays.sorted()
    if (sortedDays.isEmpty()) return emptySet()

    // Walk back to the first day of the latest continuous run of factual days.
    var lastContinuousStart = sortedDays.last()
    // The walk stops at the first gap of more than one day. For example, factual days May 1 to 3
    // and June 5 to 7 give a start of June 5.
    for (index in sortedDays.lastIndex - 1 downTo 0) {
        val current = sortedDays[index]
        if (ChronoUnit.DAYS.between(current, lastContinuousStart) == 1L) {
            lastContinuousStart = current
        } else {
            break
        }
    }

    // Skip whole cycles so the first predicted period may still overlap the start of the year.
    var nextStart = lastContinuousStart.plusDays(cycleLength.toLong())
    val yearStart = LocalDate.of(displayYear, 1, 1)
    val startWindowEdge = yearStart.minusDays((periodLength - 1).toLong())
    if (nextStart.isBefore(startWindowEdge)) {
        // This is a ceiling division, so the jump never lands before startWindowEdge. For example,
        // with cycle 28, period 5 and year 2024, a start of 2023-10-29 is 60 days before
        // 2023-12-28. That gives 3 skips, so the new start is 2024-01-21.
        val diff = ChronoUnit.DAYS.between(nextStart, startWindowEdge)
        val skips = (diff + cycleLength - 1) / cycleLength
        nextStart = nextStart.plusDays(skips * cycleLength)
    }

    val yearEnd = LocalDate.of(displayYear, 12, 31)
    val result = mutableSetOf<LocalDate>()
    // Period days falling outside the year are dropped. For example, a period starting Dec 30 with
    // length 5 contributes only Dec 30 and 31.
    while (!nextStart.isAfter(yearEnd)) {
        repeat(periodLength) { dayOffset ->
            val day = nextStart.plusDays(dayOffset.toLong())
            if (!day.isBefore(yearStart) && !day.isAfter(yearEnd)) {
                result.add(day)
            }
        }
        nextStart = nextStart.plusDays(cycleLength.toLong())
    }
    return result
}
