/*
 * Shows per-cycle statistics for a female calendar in a given year. It reads the calendar's stored
 * entry from the CalendarDataStorage flow and decodes two JSON extras: the marked period days and
 * the per-day states. It groups consecutive marked days into cycles and scores each cycle's start
 * against a cycle length found by reflection. It then keeps the cycles that overlap the year. The
 * result is shown either as a chart model or as a scrolling list of tappable cards that copy their
 * text to the clipboard. The joined text of all cycles is also passed to the caller.
 */
package com.example.calendarapp.core.ui.screens.stats

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.items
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
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.models_calendar.FemaleCalendar
import com.example.calendarapp.core.ui.theme.AppChromeTheme
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlin.math.abs

/**
 * onYearCopyText receives the joined text of all shown cycles, or null when the year has none.
 * When charts is true, the chart view replaces the card list.
 */
@Composable
fun FemaleStatisticsContent(
    year: Int,
    calendar: FemaleCalendar,
    modifier: Modifier = Modifier,
    onYearCopyText: ((String?) -> Unit)? = null,
    charts: Boolean = false
) {
    val colors = AppChromeTheme.colors
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val listState = rememberLazyListState()

    val today = remember { LocalDate.now() }

    // Starts from an empty CalendarDataMap until storage emits, so the first frame shows the
    // no-data text.
    val calendarDataMap by CalendarDataStorage.getCalendarDataFlow(context)
        .collectAsState(initial = CalendarDataStorage.CalendarDataMap())

    val entry = remember(calendarDataMap, calendar.id) {
        calendarDataMap.calendars[calendar.id]
    }
    // Both decoders return empty collections for a missing or malformed extra, so a bad stored
    // value shows as no data rather than a crash.
    val factualSet = remember(entry) { decodeDateSet(entry?.extra?.get("factualPeriods")) }

    val femaleState = remember(entry) { decodeFemaleStates(entry?.extra?.get("femaleFactualPeriodStates")) }

    val fromDate = remember(year) { LocalDate.of(year, 1, 1) }
    val toDate = remember(year) { LocalDate.of(year, 12, 31) }

    // Recomputed only when the calendar, the decoded data or the year bounds change.
    val statsByYear by remember(calendar, factualSet, femaleState, fromDate, toDate) {
        derivedStateOf {
            // Cycles are built from every stored day, not just this year's. This lets the first
            // cycle of a year be compared with the last cycle of the previous year.
            val clusters = clusterize(factualSet).sortedBy { it.first }
            val cycleDays = readCycleLengthDays(calendar)

            val computed = clusters.mapIndexed { idx, (start, end) ->
                val prevStart = clusters.getOrNull(idx - 1)?.first
                val regularity = buildRegularityText(prevStart, start, cycleDays)

                val st = findStateForCluster(femaleState, start, end)

                FemaleCycleStats(
                    start = start,
                    end = end,
                    rangeTitle = formatCycleRange(start, end),
                    regularityText = regularity,
                    irritability = st?.mood?.coerceIn(1, 5),
                    pain = st?.pain?.coerceIn(1, 5),
                    flow = st?.flow?.coerceIn(1, 5)
                )
            }

            // Keeps a cycle if any part of it touches the year. A cycle from 28 Dec to 3 Jan is
            // listed under both years.
            computed.filter { !it.end.isBefore(fromDate) && !it.start.isAfter(toDate) }
        }
    }

    val copyText = remember(statsByYear) {
        if (statsByYear.isEmpty()) null else statsByYear.joinToString("\n\n") { buildCopyText(it) }
    }
    // Re-runs only when the text changes. It reports null for an empty year so the caller can tell
    // there is nothing to copy.
    LaunchedEffect(copyText) { onYearCopyText?.invoke(copyText) }

    // Picks the cycle containing today. Otherwise it picks the last cycle that started on or
    // before today. If every cycle starts after today, indexOfLast gives -1 and this becomes 0.
    val initialIndex = remember(statsByYear, today) {
        if (statsByYear.isEmpty()) return@remember 0
        statsByYear.indexOfFirst { !today.isBefore(it.start) && !today.isAfter(it.end) }
            .takeIf { it >= 0 }
            ?: statsByYear.indexOfLast { !it.start.isAfter(today) }.coerceAtLeast(0)
    }

    LaunchedEffect(initialIndex) {
        if (statsByYear.isEmpty()) return@LaunchedEffect
        // Any failure to scroll is dropped, and the list stays at its current position.
        runCatching { listState.scrollToItem(initialIndex) }
    }

    if (charts) {
        StatisticsChartsContent(femaleChartsModel(year, statsByYear), calendar.id, modifier)
        return
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colors.screenBackground)
    ) {
        if (statsByYear.isEmpty()) {
            Text(
                text = "Нет данных за $year",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 10.dp)
            )
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(horizontal = 0.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The card's tap callback puts the text on the system clipboard and shows a short
                // toast.
                items(statsByYear) { stats ->
                    StatisticsCycleRow(title = stats.rangeTitle) {
                        FemaleCycleStatsCard(stats) { text ->
                            clipboard.setText(AnnotatedString(text))
                            Toast.makeText(context, "Скопировано", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun FemaleCycleStatsCard(
    stats: FemaleCycleStats,
    onCopy: (String) -> Unit
) {
    val colors = AppChromeTheme.colors
    // The text is built once per stats value and reused on every tap.
    val copyText = remember(stats) { buildCopyText(stats) }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onCopy(copyText) },
        colors = CardDefaults.cardColors(containerColor = colors.surfaceVariant),
        elevation = CardDefaults.cardElevation(defaultElevation = 5.dp)
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // === Регулярность (в одну строку) ===
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Регулярность",
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyLarge
                )
                Text(
                    text = stats.regularityText,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyLarge
                )
            }

            Divider(color = colors.divider)

            // A null score shows a dash, matching the copied text.
            StatRow("Раздражительность", stats.irritability?.toString() ?: "—")
            StatRow("Болезненность", stats.pain?.toString() ?: "—")
            StatRow("Обильность", stats.flow?.toString() ?: "—")

            Spacer(Modifier.height(2.dp))
        }
    }
}

@Composable
private fun StatRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,

            style = MaterialTheme.typography.bodyMedium
        )
        Text(
            text = value,


            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

// =========================
// Copy text
// =========================
private fun buildCopyText(stats: FemaleCycleStats): String {
    // Each field ends with a newline, and trimEnd drops the final one. Cards can then be joined
    // with a blank line between them without trailing whitespace.
    return buildString {
        appendLine(stats.rangeTitle)
        appendLine("Регулярность: ${stats.regularityText}")
        appendLine("Раздражительность: ${stats.irritability ?: "—"}")
        appendLine("Болезненность: ${stats.pain ?: "—"}")
        appendLine("Обильность: ${stats.flow ?: "—"}")
    }.trimEnd()
}

/**
 * Returns a dash for the first cycle or when no positive cycle length was found. Example: with a
 * 28-day cycle, a previous start on 1 Mar predicts 29 Mar. A start on 31 Mar gives delta 2,
 * "Задержка на 2 дня". A start on 27 Mar gives -2, "Раньше на 2 дня".
 */
private fun buildRegularityText(prevStart: LocalDate?, start: LocalDate, expectedCycleDays: Int): String {
    if (prevStart == null || expectedCycleDays <= 0) return "—"
    val predicted = prevStart.plusDays(expectedCycleDays.toLong())
    val delta = ChronoUnit.DAYS.between(predicted, start).toInt()
    return when {
        delta == 0 -> "Вовремя"
        delta < 0 -> "Раньше на ${abs(delta)} ${pluralDays(abs(delta))}"
        else -> "Задержка на $delta ${pluralDays(delta)}"
    }
}

/**
 * Russian plural form for a day count. 1 and 21 give "день". 2, 3, 4 and 22 give "дня". 11 to 14,
 * 5 to 20 and 0 give "дней".
 */
private fun pluralDays(n: Int): String {
    val absN = abs(n)
    val n10 = absN % 10
    val n100 = absN % 100
    return when {
        n10 == 1 && n100 != 11 -> "день"
        n10 in 2..4 && n100 !in 12..14 -> "дня"
        else -> "дней"
    }
}

/**
 * Sorts the days and splits them wherever the next day is not exactly one day after the previous
 * one. Example: {1, 2, 3, 7, 8 Mar} gives (1 Mar, 3 Mar) and (7 Mar, 8 Mar). A single day gives a
 * cycle whose start equals its end.
 */
private fun clusterize(days: Set<LocalDate>): List<Pair<LocalDate, LocalDate>> {
    if (days.isEmpty()) return emptyList()
    val sorted = days.toList().sorted()
    val out = mutableListOf<Pair<LocalDate, LocalDate>>()

    var start = sorted.first()
    var prev = start

    for (i in 1 until sorted.size) {
        val curr = sorted[i]
        if (curr != prev.plusDays(1)) {
            out.add(start to prev)
            start = curr
        }
        prev = curr
    }
    // Closes the last open run, which the loop never adds itself.
    out.add(start to prev)
    return out
}

// factualPeriods: хранится как JSON List<String> дат
private fun decodeDateSet(raw: String?): Set<LocalDate> {
    if (raw.isNullOrBlank()) return emptySet()
    // Invalid JSON yields an empty set. Within a valid list, each string that is not an ISO date
    // is dropped on its own. Repeated dates collapse in the set.
    val parsed = runCatching {
        val list = statsJson.decodeFromString(ListSerializer(String.serializer()), raw)
        list.mapNotNull { runCatching { LocalDate.parse(it) }.getOrNull() }
    }.getOrDefault(emptyList())
    return parsed.toSet()
}

// femaleFactualPeriodStates: JSON Map<String, FemaleFactualPeriodState>
private fun decodeFemaleStates(raw: String?): Map<String, CalendarDataStorage.FemaleFactualPeriodState> {
    if (raw.isNullOrBlank()) return emptyMap()
    return runCatching {
        // The whole map is decoded in one step, so one bad value empties the entire map. Unknown
        // fields inside a state are ignored by statsJson.
        statsJson.decodeFromString(
            MapSerializer(String.serializer(), CalendarDataStorage.FemaleFactualPeriodState.serializer()),
            raw
        )
    }.getOrDefault(emptyMap())
}

/**
 * Состояние в календаре хранится по дате дня.
 * В статистике интервал кластера (start..end). Чтобы получить “значения цикла”, берём:
 * 1) состояние на старте (если есть),
 * 2) иначе ближайшее состояние внутри интервала.
 */
private fun findStateForCluster(
    stateMap: Map<String, CalendarDataStorage.FemaleFactualPeriodState>,
    clusterStart: LocalDate,
    clusterEnd: LocalDate
): CalendarDataStorage.FemaleFactualPeriodState? {
    // exact start
    stateMap[clusterStart.toString()]?.let { return it }

    // ближайшее внутри диапазона
    val candidates = stateMap.mapNotNull { (k, v) ->
        val d = runCatching { LocalDate.parse(k) }.getOrNull() ?: return@mapNotNull null
        if (!d.isBefore(clusterStart) && !d.isAfter(clusterEnd)) d to v else null
    }

    // Picks the earliest state date inside the cycle, or null if none fall in it.
    return candidates.minByOrNull { it.first }?.second
}

private fun formatCycleRange(start: LocalDate, end: LocalDate): String {
    return "${formatShortDate(start)} - ${formatShortDate(end)}"
}

/**
 * Example: 5 March formats as "05 мар".
 */
private fun formatShortDate(d: LocalDate): String =
    "${d.dayOfMonth.toString().padStart(2, '0')} ${monthShortRu(d.monthValue)}"

/**
 * LocalDate months are always 1..12, so the else branch cannot be reached from formatShortDate.
 */
private fun monthShortRu(month: Int): String = when (month) {
    1 -> "янв"; 2 -> "фев"; 3 -> "мар"; 4 -> "апр"
    5 -> "май"; 6 -> "июн"; 7 -> "июл"; 8 -> "авг"
    9 -> "сен"; 10 -> "окт"; 11 -> "ноя"; 12 -> "дек"
    else -> ""
}

/**
 * Returns the first positive value found, or 0. A result of 0 makes every regularity text a dash.
 */
private fun readCycleLengthDays(calendar: FemaleCalendar): Int {
    // Длина цикла ищется рефлексией: сначала через геттеры, затем через поля.
    val candidates = listOf(
        "cycleLength",
        "cycleLengthDays",
        "cycleDays",
        "cycleLen"
    )
    for (name in candidates) {
        val value = runCatching {
            val getter = "get" + name.replaceFirstChar { it.uppercase() }
            val m = calendar.javaClass.methods.firstOrNull { it.name == getter && it.parameterCount == 0 }
            // The `as? Int` cast turns a getter that returns a non-Int type into null, and the
            // search moves on to the next name.
            m?.invoke(calendar) as? Int
        }.getOrNull()

        if (value != null && value > 0) return value
    }

    // fallback по полю (если getter не отработал)
    for (name in candidates) {
        val value = runCatching {
            // Only fields declared on the calendar's own class are searched, not inherited ones.
            // isAccessible allows private fields to be read, and any Number is truncated to Int.
            val f = calendar.javaClass.declaredFields.firstOrNull { it.name == name }
            f?.isAccessible = true
            val v = f?.get(calendar)
            when (v) {
                is Int -> v
                is Number -> v.toInt()
                else -> null
            }
        }.getOrNull()

        if (value != null && value > 0) return value
    }

    return 0
}

/**
 * ignoreUnknownKeys lets stored state objects carry extra fields without failing decoding.
 */
private val statsJson = Json { ignoreUnknownKeys = true }
@Composable
internal fun StatisticsCycleRow(
    title: String,
    content: @Composable () -> Unit
) {
    // Places the rotated date range in a narrow column at the left, with the card filling the
    // remaining width.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 5.dp),
        verticalAlignment = Alignment.Top
    ) {
        Box(
            modifier = Modifier.padding(top = 10.dp, end = 6.dp),
            contentAlignment = Alignment.TopCenter
        ) {
            RotatedLabel(title)
        }

        Box(
            modifier = Modifier
                .weight(1f)
                .padding(end = 5.dp)
        ) {
            content()
        }
    }
}

@Composable
private fun RotatedLabel(text: String) {
    // Measures the text with unbounded constraints so it never wraps, and ignores the constraints
    // passed in.
    Layout(
        content = {
            Text(
                text = text,
                color = MaterialTheme.colorScheme.onSurfaceVariant,

                fontWeight = FontWeight.SemiBold,

                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.graphicsLayer {
                    // Rotating -90° around the top-left corner swings the text upward, above its
                    // own origin.
                    transformOrigin = TransformOrigin(0f, 0f)
                    rotationZ = -90f
                }
            )
        }
    ) { measurables, _ ->
        // Повёрнутый текст: ширина и высота меняются местами
        val placeable = measurables.first().measure(Constraints())
        // The layout reports the text's height as its width and its width as its height. Placing
        // the text at y = width moves the rotated text back down into that box.
        layout(placeable.height, placeable.width) {
            placeable.place(0, placeable.width)
        }
    }
}
