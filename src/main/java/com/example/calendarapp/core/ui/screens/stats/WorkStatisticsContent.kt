/*
 * Shows month-by-month work statistics for one calendar and year: it reads the stored calendar
 * data, turns it into per-month totals of hours, work days, overtime, hour delta and income, and
 * renders them as cards or as charts. WorkStatisticsContent decodes the calendar's stored extra
 * values into maps keyed by ISO date strings. It passes them to computeWorkMonthStats once for
 * each month up to the current one. That function walks the month day by day, with
 * expectedShiftHours and isWorkDayForStats deciding each day's planned hours and whether it
 * counts. The same WorkMonthStats feed both the cards and buildCopyText, so the copied text
 * follows what the cards show.
 */
package com.example.calendarapp.core.ui.screens.stats

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.models_calendar.WorkCalendar
import com.example.calendarapp.core.models_calendar.WorkVacationEntry
import com.example.calendarapp.core.models_calendar.work_logic.WorkCustomScheduleCalculator
import com.example.calendarapp.core.models_calendar.work_logic.WorkMoney
import com.example.calendarapp.core.models_calendar.work_logic.WorkMonthlyPayCalculator
import com.example.calendarapp.core.models_calendar.work_logic.WorkPayCalculator
import com.example.calendarapp.core.models_calendar.work_logic.WorkScheduleCalculator
import com.example.calendarapp.core.models_calendar.work_logic.WorkScheduleCalculator.ShiftType
import com.example.calendarapp.core.models_calendar.work_logic.WorkVacationCalculator
import com.example.calendarapp.core.ui.theme.AppChromeTheme
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Shared parser used only by decodeIntMap for the stored hour maps.
 */
private val statsJson = Json {
    ignoreUnknownKeys = true
}

@Composable
fun WorkStatisticsContent(
    year: Int,
    calendar: WorkCalendar,
    modifier: Modifier = Modifier,
    onYearCopyText: ((String?) -> Unit)? = null,
    charts: Boolean = false,
) {
    // AppChromeTheme colors for the list background.
    val colors = AppChromeTheme.colors
    val context = LocalContext.current

    // Read on every recomposition; YearMonth compares by value, so the remember blocks keyed on it
    // re-run only when the calendar month changes.
    val now = YearMonth.from(LocalDate.now())
    val months = remember(year) { (1..12).map { m -> YearMonth.of(year, m) } }
    // Months after the current one are dropped. A future year gives an empty list and the "no
    // data" text, a past year keeps all twelve, and in the current year the list ends at the
    // current month.
    val monthsUpToNow = remember(months, now) {
        months.filter { !it.isAfter(now) }
    }
    val listState = rememberLazyListState()

    // Starts from an empty CalendarDataMap, so every decoded value below is empty or null until
    // storage emits, and the stats are then recomputed.
    val dataMap by CalendarDataStorage.getCalendarDataFlow(context).collectAsState(initial = CalendarDataStorage.CalendarDataMap())

    // Comes from the calendar's "workFirstDay" extra; a missing, blank or unparsable value gives
    // null.
    val firstWorkDay = remember(dataMap, calendar.id) {
        dataMap.calendars[calendar.id]?.extra?.get("workFirstDay")
            ?.takeIf { it.isNotBlank() }
            ?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
    }
    // Each block below reads one extra entry for this calendar and re-decodes only when the data
    // map or the calendar id changes.
    val futureRebuildDays = remember(dataMap, calendar.id) {
        CalendarDataStorage.decodeWorkFutureRebuildDays(dataMap.calendars[calendar.id]?.extra?.get("workFutureRebuildDays"))
    }
    // These two flags only choose which figures are shown or copied; the per-day logic asks the
    // calculators again.
    val freeSchedule = WorkScheduleCalculator.isFreeSchedule(calendar)
    val customSchedule = WorkCustomScheduleCalculator.isCustomSchedule(calendar)
    // Hours maps are keyed by ISO date string, the same key computeWorkMonthStats builds with
    // date.toString().
    val overtimeMap = remember(dataMap, calendar.id) { decodeIntMap(dataMap.calendars[calendar.id]?.extra?.get("workOvertimeHours")) }
    val workHoursOverrideMap = remember(dataMap, calendar.id) { decodeIntMap(dataMap.calendars[calendar.id]?.extra?.get("workWorkHours")) }
    val workShiftOverrideMap = remember(dataMap, calendar.id) {
        CalendarDataStorage.decodeWorkShiftOverrides(dataMap.calendars[calendar.id]?.extra?.get("workShiftOverrides"))
    }
    val workCustomPartOverrideMap = remember(dataMap, calendar.id) {
        CalendarDataStorage.decodeWorkCustomPartOverrides(dataMap.calendars[calendar.id]?.extra?.get("workCustomPartOverrides"))
    }
    val extraIncomeMap = remember(dataMap, calendar.id) {
        CalendarDataStorage.decodeWorkExtraIncomeMap(dataMap.calendars[calendar.id]?.extra)
    }
    val expenseMap = remember(dataMap, calendar.id) {
        CalendarDataStorage.decodeWorkExpenseMap(dataMap.calendars[calendar.id]?.extra)
    }
    val vacations = remember(dataMap, calendar.id) {
        CalendarDataStorage.decodeWorkVacations(dataMap.calendars[calendar.id]?.extra?.get("workVacations"))
    }
    // A zero or negative default shift length falls back to 8 hours.
    val shiftHours = remember(calendar.defaultShiftHours) { if (calendar.defaultShiftHours > 0) calendar.defaultShiftHours else 8 }

    // monthsUpToNow is not a key, but it depends only on year and now, which are, so the stats
    // cannot go stale against it.
    val stats by remember(
        year,
        now,
        calendar,
        firstWorkDay,
        futureRebuildDays,
        overtimeMap,
        workHoursOverrideMap,
        workShiftOverrideMap,
        workCustomPartOverrideMap,
        extraIncomeMap,
        expenseMap,
        vacations,
        shiftHours,
    ) {
        derivedStateOf {
            // Gives one WorkMonthStats per month, in calendar order starting at January, so a list
            // index equals month number minus one.
            monthsUpToNow.map { ym ->
                computeWorkMonthStats(
                    ym = ym,
                    calendar = calendar,
                    firstWorkDay = firstWorkDay,
                    futureRebuildDays = futureRebuildDays,
                    defaultShiftHours = shiftHours,
                    overtimeMap = overtimeMap,
                    workHoursOverrideMap = workHoursOverrideMap,
                    workShiftOverrideMap = workShiftOverrideMap,
                    workCustomPartOverrideMap = workCustomPartOverrideMap,
                    extraIncomeMap = extraIncomeMap,
                    expenseMap = expenseMap,
                    vacations = vacations,
                )
            }
        }
    }

    // Months are joined with a blank line between them. The delta is left out for free schedules
    // and overtime for custom schedules, matching the card flags.
    val yearCopyText = remember(stats, freeSchedule, customSchedule) {
        if (stats.isEmpty()) null
        else stats.joinToString(separator = "\n\n") { buildCopyText(it, !freeSchedule, !customSchedule) }
    }
    // Reports the text for the whole year, or null when there is nothing to copy.
    LaunchedEffect(yearCopyText) {
        onYearCopyText?.invoke(yearCopyText)
    }

    // In chart mode the function returns before the list and the scroll effect are composed, so
    // that effect never runs here.
    if (charts) {
        // The third argument tells the chart model whether overtime applies, false for custom
        // schedules.
        StatisticsChartsContent(workChartsModel(year, stats, !customSchedule), calendar.id, modifier)
        return
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colors.screenBackground),
    ) {
        // listState is kept outside the LazyColumn so the effect at the end can scroll it.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(horizontal = 0.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Empty only when no month of the year has begun yet.
            if (stats.isEmpty()) {
                item {
                    Text(
                        text = "Нет данных за $year",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            } else {
                items(stats.size) { i ->
                    val stat = stats[i]
                    // Only the card for the month containing the first work day shows the hint;
                    // with no first work day no card does.
                    val showFirstWorkDayHint = firstWorkDay?.let { first ->
                        stat.ym.year == first.year && stat.ym.monthValue == first.monthValue
                    } ?: false

                    // The date is formatted with Russian month names; with no first work day the
                    // text is empty and is not shown.
                    val firstDayHintText = firstWorkDay?.let { first ->
                        "Первый явно созданный рабочий день: ${first.format(DateTimeFormatter.ofPattern("d MMMM yyyy", Locale("ru")))}"
                    }.orEmpty()

                    WorkMonthStatsCard(
                        stats = stat,
                        showFirstDayHint = showFirstWorkDayHint,
                        firstDayHintText = firstDayHintText,
                        showDelta = !freeSchedule,
                        showOvertime = !customSchedule,
                    )
                }
            }
        }
    }

    // Scrolls to the current month once the stats are available.
    LaunchedEffect(year, now, stats.size) {
        // Found only when the shown year is the current year, where it is the last item. For other
        // years the index is -1 and no scrolling happens.
        val idx = stats.indexOfFirst { it.ym == now }
        if (idx >= 0) listState.scrollToItem(idx)
    }
}

/**
 * One month's card. A tap copies the same text that month contributes to the year copy and shows a
 * short toast.
 */
@Composable
internal fun WorkMonthStatsCard(
    stats: WorkMonthStats,
    showFirstDayHint: Boolean,
    firstDayHintText: String,
    showDelta: Boolean,
    showOvertime: Boolean,
) {
    val colors = AppChromeTheme.colors
    val clipboardManager = LocalClipboardManager.current
    val context = LocalContext.current

    val monthTitle = remember(stats.ym) { formatMonthTitle(stats.ym) }
    // Rebuilt when the stats or either visibility flag changes, so the copied text always matches
    // the card.
    val copyText = remember(stats, showDelta, showOvertime) { buildCopyText(stats, showDelta, showOvertime) }

    Card(
        onClick = {
            clipboardManager.setText(AnnotatedString(copyText))
            Toast.makeText(context, "Скопировано", Toast.LENGTH_SHORT).show()
        },
        modifier = Modifier
            .fillMaxWidth()
            .padding(end = 5.dp),
        colors = CardDefaults.cardColors(containerColor = colors.surfaceVariant),
        elevation = CardDefaults.cardElevation(defaultElevation = 5.dp),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The hint sits above a divider at the top of the card.
            if (showFirstDayHint) {
                Text(
                    text = firstDayHintText,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Divider(color = colors.divider)
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Hours and work days are always shown; overtime and delta depend on the schedule
                // type passed in by the caller.
                StatChip("Часы", stats.workHours.toString())
                StatChip("Раб. дней", stats.workDays.toString())
                if (showOvertime) {
                    StatChip("Перераб.", stats.overtimeHours.toString())
                }
                if (showDelta) {
                    val deltaStr = formatSigned(stats.deltaWorkHours)
                    // A shortfall is colored as an error, a surplus with the primary color, and
                    // zero in the normal text color.
                    val deltaColor = when {
                        stats.deltaWorkHours < 0 -> MaterialTheme.colorScheme.error
                        stats.deltaWorkHours > 0 -> MaterialTheme.colorScheme.primary
                        else -> MaterialTheme.colorScheme.onSurface
                    }
                    StatChip(label = "Δ", value = deltaStr, valueColor = deltaColor)
                }
            }
            Divider(color = colors.divider)

            // Amounts are Long values turned into rubles by WorkMoney.formatRublesWithCurrency.
            StatRow(label = "Доп. заработок", value = formatMoney(stats.extraIncome))
            StatRow(label = "Расходы", value = formatMoney(stats.expense))
            StatRow(label = "Основной доход", value = formatMoney(stats.regularIncome))
            if (showOvertime) {
                StatRow(label = "Доход за переработки", value = formatMoney(stats.overtimeIncome))
            }
            StatRow(label = "Отпускные", value = formatMoney(stats.vacationIncome))
            Divider()

            // Bottom row with the month's totalIncome, as computed by WorkMonthStats, set in
            // larger, bolder type.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "Общий доход",
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = formatMoney(stats.totalIncome),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * A label on the left and a value on the right, spread across the full width.
 */
@Composable
private fun StatRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            text = value,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * A flat card showing a small label over a value. valueColor defaults to the theme's onSurface,
 * and the delta chip overrides it.
 */
@Composable
fun StatChip(
    label: String,
    value: String,
    valueColor: Color = MaterialTheme.colorScheme.onSurface,
) {
    val colors = AppChromeTheme.colors
    Card(
        colors = CardDefaults.cardColors(
            containerColor = colors.surface,
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                text = label,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                text = value,
                color = valueColor,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Walks every day of the month and adds up hours, work days, overtime, hour delta and the money
 * fields. Each maps lookup uses the day's ISO string, and a missing key counts as zero. Hour sums
 * are Int and money sums are Long.
 */
private fun computeWorkMonthStats(
    ym: YearMonth,
    calendar: WorkCalendar,
    firstWorkDay: LocalDate?,
    futureRebuildDays: List<LocalDate>,
    defaultShiftHours: Int,
    overtimeMap: Map<String, Int>,
    workHoursOverrideMap: Map<String, Int>,
    workShiftOverrideMap: Map<String, ShiftType>,
    workCustomPartOverrideMap: Map<String, Int>,
    extraIncomeMap: Map<String, Long>,
    expenseMap: Map<String, Long>,
    vacations: List<WorkVacationEntry>,
): WorkMonthStats {
    var workHoursSum = 0
    var workDaysSum = 0
    var overtimeSum = 0
    var deltaSum = 0

    var extraIncomeSum = 0L
    var expenseSum = 0L
    var vacationIncomeSum = 0L
    var regularIncomeSum = 0L
    var overtimeIncomeSum = 0L

    // The snapshots are built once for the month and reused for each day, and only for monthly
    // pay. Otherwise the list is empty and never read.
    val monthlySnapshots = if (WorkPayCalculator.isMonthlyPay(calendar)) {
        WorkMonthlyPayCalculator.buildMonthDaySnapshots(
            ym,
            calendar,
            firstWorkDay,
            futureRebuildDays,
            defaultShiftHours,
            workHoursOverrideMap,
            workShiftOverrideMap,
            workCustomPartOverrideMap,
        )
    } else emptyList()

    val lastDay = ym.lengthOfMonth()
    for (dayNum in 1..lastDay) {
        val date = ym.atDay(dayNum)
        // ISO form such as 2024-03-05; every per-day map is looked up with this key.
        val key = date.toString()
        val vacationForDate = WorkVacationCalculator.findVacation(vacations, date)
        // When no start date applies to this date, no custom part is resolved, a fixed schedule
        // treats the day as OFF and expectedShiftHours returns 0.
        val start = WorkScheduleCalculator.resolveStartDate(firstWorkDay, futureRebuildDays, date)
        // The custom part is resolved once here and reused below for both the shift type and the
        // income.
        val resolvedPart = if (WorkCustomScheduleCalculator.isCustomSchedule(calendar) && start != null) {
            WorkCustomScheduleCalculator.partForDate(
                calendar,
                firstWorkDay,
                futureRebuildDays,
                date,
                workCustomPartOverrideMap,
            )
        } else null

        // On custom schedules a day is DAY unless it has no part or the part is off. On free
        // schedules only an explicit override makes a shift, and a missing override means OFF.
        val shiftType = if (WorkCustomScheduleCalculator.isCustomSchedule(calendar)) {
            val part = resolvedPart?.part
            if (part == null || WorkCustomScheduleCalculator.isOff(part)) ShiftType.OFF else ShiftType.DAY
        } else if (WorkScheduleCalculator.isFreeSchedule(calendar)) {
            workShiftOverrideMap[key] ?: ShiftType.OFF
        } else {
            // On a fixed schedule, a date with no resolved start date and a failed shift lookup
            // both count as OFF, matching expectedShiftHours, which gives them 0 expected hours.
            if (start == null) ShiftType.OFF
            else WorkScheduleCalculator.effectiveShiftType(calendar, firstWorkDay, futureRebuildDays, date, workShiftOverrideMap)
                ?: ShiftType.OFF
        }

        val expectedShift = expectedShiftHours(
            calendar = calendar,
            firstWorkDay = firstWorkDay,
            futureRebuildDays = futureRebuildDays,
            date = date,
            defaultShiftHours = defaultShiftHours,
            workShiftOverrideMap = workShiftOverrideMap,
            workCustomPartOverrideMap = workCustomPartOverrideMap,
            vacationForDate = vacationForDate,
        )
        // A logged hours override wins over the planned hours. For example, planned 8 and logged
        // 10 gives 10 hours and +2 delta; with no override the delta is 0.
        val actualWork = workHoursOverrideMap[key] ?: expectedShift
        // Overtime entries are ignored on custom schedules, where overtime is neither counted nor
        // paid.
        val overtime = if (WorkCustomScheduleCalculator.isCustomSchedule(calendar)) 0 else (overtimeMap[key] ?: 0)
        // Negative stored amounts are clamped to zero so they cannot reduce the sums.
        val extraIncome = (extraIncomeMap[key] ?: 0L).coerceAtLeast(0L)
        val expense = (expenseMap[key] ?: 0L).coerceAtLeast(0L)

        workHoursSum += actualWork
        if (isWorkDayForStats(calendar, shiftType, actualWork)) workDaysSum += 1
        overtimeSum += overtime
        // On free schedules and vacation days the planned hours are 0, so every logged hour adds
        // to the delta.
        deltaSum += (actualWork - expectedShift)

        extraIncomeSum += extraIncome
        expenseSum += expense
        // Adds vacation pay only for dates that fall in a vacation entry, using that entry's daily
        // amount.
        vacationIncomeSum += vacationForDate?.let { WorkVacationCalculator.dailyIncome(it, date) } ?: 0L

        // Custom schedules earn the part's fixed pay and no overtime pay. Other schedules pay
        // either from the month snapshots (monthly pay) or from the shift and hours.
        if (WorkCustomScheduleCalculator.isCustomSchedule(calendar)) {
            val part = resolvedPart?.part
            // Vacation days earn the custom part's pay only when hours were actually worked.
            if ((vacationForDate == null || actualWork > 0) && part != null) {
                regularIncomeSum += WorkPayCalculator.customRegularIncome(part)
            }
        } else {
            regularIncomeSum += if (WorkPayCalculator.isMonthlyPay(calendar)) {
                WorkMonthlyPayCalculator.regularIncomeForDate(
                    calendar = calendar,
                    date = date,
                    shiftType = shiftType,
                    workHours = actualWork,
                    monthSnapshots = monthlySnapshots,
                )
            } else {
                WorkPayCalculator.regularIncome(
                    calendar = calendar,
                    shiftType = shiftType,
                    workHours = actualWork,
                )
            }
            // Only non-custom schedules get overtime pay; it uses the day's shift type and the
            // overtime hours from the map.
            overtimeIncomeSum += WorkPayCalculator.overtimeIncome(calendar, shiftType, overtime)
        }
    }

    return WorkMonthStats(
        ym = ym,
        workHours = workHoursSum,
        workDays = workDaysSum,
        overtimeHours = overtimeSum,
        deltaWorkHours = deltaSum,
        extraIncome = extraIncomeSum,
        expense = expenseSum,
        regularIncome = regularIncomeSum,
        overtimeIncome = overtimeIncomeSum,
        vacationIncome = vacationIncomeSum,
    )
}

/**
 * Decides whether a day counts in the work-day total. On custom schedules only logged or planned
 * hours above zero count. Elsewhere a non-OFF shift counts even at 0 hours, so a DAY shift
 * overridden to 0 hours is still a work day.
 */
private fun isWorkDayForStats(
    calendar: WorkCalendar,
    shiftType: ShiftType,
    actualWorkHours: Int,
): Boolean {
    if (WorkCustomScheduleCalculator.isCustomSchedule(calendar)) {
        return actualWorkHours > 0
    }
    return actualWorkHours > 0 || shiftType != ShiftType.OFF
}

/**
 * Planned hours for one date, used as the default for actual hours and as the base for the delta.
 * The checks run in order: free schedule, vacation and missing start date all give 0 before any
 * schedule lookup.
 */
private fun expectedShiftHours(
    calendar: WorkCalendar,
    firstWorkDay: LocalDate?,
    futureRebuildDays: List<LocalDate>,
    date: LocalDate,
    defaultShiftHours: Int,
    workShiftOverrideMap: Map<String, ShiftType>,
    workCustomPartOverrideMap: Map<String, Int>,
    vacationForDate: WorkVacationEntry?,
): Int {
    if (WorkScheduleCalculator.isFreeSchedule(calendar)) return 0
    if (vacationForDate != null) return 0
    if (WorkScheduleCalculator.resolveStartDate(firstWorkDay, futureRebuildDays, date) == null) return 0
    if (WorkCustomScheduleCalculator.isCustomSchedule(calendar)) {
        // A custom part's hours are clamped to 0..24, and a missing part counts as 0.
        return WorkCustomScheduleCalculator.partForDate(
            calendar,
            firstWorkDay,
            futureRebuildDays,
            date,
            workCustomPartOverrideMap,
        )?.part
            ?.shiftHours
            ?.coerceIn(0, 24)
            ?: 0
    }
    // On fixed schedules DAY and NIGHT both plan the full default shift length; a failed lookup is
    // treated as OFF.
    return when (
        WorkScheduleCalculator.effectiveShiftType(calendar, firstWorkDay, futureRebuildDays, date, workShiftOverrideMap)
            ?: ShiftType.OFF
    ) {
        ShiftType.OFF -> 0
        ShiftType.DAY, ShiftType.NIGHT -> defaultShiftHours
    }
}

// Blank or malformed input yields an empty map.
private fun decodeIntMap(raw: String?): Map<String, Int> {
    // Skips parsing for null or blank input.
    if (raw.isNullOrBlank()) return emptyMap()
    return runCatching {
        statsJson.decodeFromString(
            MapSerializer(String.serializer(), Int.serializer()),
            raw,
        )
    }.getOrDefault(emptyMap())
}

/**
 * Only positive values get a plus sign; negatives already carry their minus and zero prints as
 * "0".
 */
private fun formatSigned(value: Int): String {
    return if (value > 0) "+$value" else value.toString()
}

/**
 * Uses the standalone Russian month name with its first letter capitalized, followed by the year.
 */
private fun formatMonthTitle(ym: YearMonth): String {
    val monthName = ym.month.getDisplayName(TextStyle.FULL_STANDALONE, Locale("ru"))
    val capitalized = monthName.replaceFirstChar { it.titlecase(Locale("ru")) }
    return "$capitalized ${ym.year}"
}

private fun formatMoney(value: Long): String = WorkMoney.formatRublesWithCurrency(value)

/**
 * Builds one line per figure in the same order as the card, with the same overtime and delta
 * rules. The final line has no newline, and trimEnd removes any trailing whitespace.
 */
private fun buildCopyText(stats: WorkMonthStats, showDelta: Boolean, showOvertime: Boolean): String {
    val title = formatMonthTitle(stats.ym)
    return buildString {
        append("Статистика за ").append(title).append('\n')
        append("Часы: ").append(stats.workHours).append('\n')
        append("Рабочих дней: ").append(stats.workDays).append('\n')
        if (showOvertime) {
            append("Переработки: ").append(stats.overtimeHours).append('\n')
        }
        if (showDelta) {
            append("Δ рабочего времени: ").append(formatSigned(stats.deltaWorkHours)).append('\n')
        }
        append("Доп. заработок: ").append(formatMoney(stats.extraIncome)).append('\n')
        append("Расходы: ").append(formatMoney(stats.expense)).append('\n')
        append("Основной доход: ").append(formatMoney(stats.regularIncome)).append('\n')
        if (showOvertime) {
            append("Доход за переработки: ").append(formatMoney(stats.overtimeIncome)).append('\n')
        }
        append("Отпускные: ").append(formatMoney(stats.vacationIncome)).append('\n')
        append("Общий доход: ").append(formatMoney(stats.totalIncome))
    }.trimEnd()
}
