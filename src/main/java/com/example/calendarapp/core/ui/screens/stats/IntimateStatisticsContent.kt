/*
 * Turns the "intimateActs" JSON stored on one calendar into per-month statistics for a given year
 * and shows them as month cards, or hands them to the charts view. The composable collects all
 * calendars from CalendarDataStorage's flow and picks the entry by calendarId. It decodes that
 * entry's JSON into a date-keyed map of rounds and runs buildMonthStats for each of the 12 months,
 * keeping only months that have days. buildCopyText renders the same stats as plain text, both for
 * the whole-year text passed to onYearCopyText and for the clipboard copy when a card is tapped.
 * Each card keeps its own state for a dialog listing the dates of a tapped type.
 */
package com.example.calendarapp.core.ui.screens.stats

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.ui.overlays.day_actions.CenteredActionCard
import com.example.calendarapp.core.ui.theme.AppChromeTheme
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.serialization.json.Json

/**
 * Контент экрана интимной статистики за выбранный год: по карточке на каждый месяц с данными.
 */
@Composable
fun IntimateStatisticsContent(
    year: Int,
    calendarId: String,
    modifier: Modifier = Modifier,
    onYearCopyText: ((String?) -> Unit)? = null,
    charts: Boolean = false
) {
    AppChromeTheme.colors
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current

    // 12 месяцев выбранного года
    val months = remember(year) { (1..12).map { YearMonth.of(year, it) } }
    val listState = rememberLazyListState()

    // Собираем данные календаря для выбранного календаря
    val calendarsDataFlow = CalendarDataStorage.getCalendarDataFlow(context)
    // Until the flow emits, the screen is built from the default CalendarDataMap() given here as
    // the initial value.
    val allCalendars by calendarsDataFlow.collectAsState(initial = CalendarDataStorage.CalendarDataMap())
    // Keyed on both the collected map and the id, so the entry is looked up again when either one
    // changes.
    val calendarEntry = remember(allCalendars, calendarId) { allCalendars.calendars[calendarId] }

    // Считываем джсон с интим-активностью (date -> list of rounds, round = list of types)
    val actsMap: Map<String, List<List<String>>> = remember(calendarEntry) {
        // A missing entry, a missing extra map or a missing key all give null here, and
        // decodeIntimateActs turns null into an empty map.
        decodeIntimateActs(calendarEntry?.extra?.get("intimateActs"))
    }

    // Строим помесячную статистику
    val monthStats = remember(actsMap, months) {
        // Because of this filter, every card on this screen has at least one day, and an empty
        // result means the whole year has no data.
        months.map { buildMonthStats(it, actsMap) }.filter { it.daysWithSex > 0 } // Показываем только месяцы, где есть данные
    }

    // Собираем весь годовой текст (только если есть данные)
    val yearCopyText = remember(monthStats) {
        // Month texts are separated by a blank line, and the result is null when no month has data
        // so the caller can tell there is nothing to copy.
        if (monthStats.isEmpty()) null else monthStats.joinToString("\n\n") { buildCopyText(it) }
    }
    // Reruns whenever the text changes, including when it becomes null, so the caller's copy text
    // follows the selected year and calendar.
    LaunchedEffect(yearCopyText) {
        onYearCopyText?.invoke(yearCopyText)
    }

    // The year-text effect above has already been launched by this point, so the callback still
    // receives the text in charts mode; only the list is skipped.
    if (charts) {
        StatisticsChartsContent(intimateChartsModel(year, monthStats), calendarId, modifier)
        return
    }

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(vertical = 3.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        if (monthStats.isEmpty()) {
            item {
                Text(
                    text = "Нет данных за $year",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 10.dp)
                )
            }
        } else {
            // Tapping a card copies only that month's text to the clipboard.
            items(monthStats) { month ->
                IntimateMonthStatsCard(stats = month, onCopy = { text ->
                    clipboard.setText(androidx.compose.ui.text.AnnotatedString(text))
                })
            }
        }
    }
}

/* ========================= Helpers & Components ========================= */

private fun decodeIntimateActs(raw: String?): Map<String, List<List<String>>> {
    // Null, empty or whitespace-only input returns early without parsing.
    if (raw.isNullOrBlank()) return emptyMap()
    // Malformed JSON or a different shape also yields an empty map, so a bad stored value shows as
    // no data instead of throwing.
    return runCatching {
        Json.decodeFromString<Map<String, List<List<String>>>>(raw)
    }.getOrElse { emptyMap() }
}

/**
 * Example for March 2024 with "2024-03-05" -> [["a","b"],["a"]] and "2024-03-09" -> [["b"]]:
 * daysWithSex = 2, rounds = 3, counts a=2 and b=2, sorted to (a,2),(b,2), typeDates a -> {05.03}
 * and b -> {05.03, 09.03}.
 */
private fun buildMonthStats(ym: YearMonth, actsMap: Map<String, List<List<String>>>): IntimateMonthStats {
    // Выбираем записи только этого месяца
    val monthEntries = mutableMapOf<LocalDate, List<List<String>>>()
    for ((k, list) in actsMap) {
        // Keys that are not ISO yyyy-MM-dd dates are skipped silently.
        val d = runCatching { LocalDate.parse(k) }.getOrNull()
        // Both year and month must match, so the same month of another year is excluded.
        if (d == null || d.year != ym.year || d.monthValue != ym.monthValue) continue
        monthEntries[d] = list
    }

    val daysWithSex = monthEntries.size
    var rounds = 0
    val freq = mutableMapOf<String, Int>()
    val dates = mutableMapOf<String, MutableSet<LocalDate>>()

    monthEntries.forEach { (date, list) ->
        rounds += list.size // число подходов = число "раундов" в день
        list.forEach { round ->
            round.forEach { typeRaw ->
                val type = typeRaw.trim()
                // Skips only this blank type and continues with the next one in the round.
                if (type.isEmpty()) return@forEach
                // Counts occurrences, so a type repeated within a day adds to the count, while the
                // date set below records that day once; a count can exceed the number of dates.
                freq[type] = (freq[type] ?: 0) + 1
                dates.getOrPut(type) { mutableSetOf() }.add(date)
            }
        }
    }

    // Sorts by count, highest first, with ties ordered by lowercase name in the default locale, so
    // the order stays stable between recompositions.
    val sorted = freq.entries
        .sortedWith(compareByDescending<MutableMap.MutableEntry<String, Int>>{ it.value }
            .thenBy { it.key.lowercase(Locale.getDefault()) })
        .map { it.key to it.value }

    return IntimateMonthStats(
        ym = ym,
        daysWithSex = daysWithSex,
        rounds = rounds,
        typeCounts = sorted,
        typeDates = dates.mapValues { it.value.toList() }
    )
}

/**
 * Flat chip showing a small label above a bold value.
 */
@Composable
private fun MiniStatChip(label: String, value: String) {
    val colors = AppChromeTheme.colors
    Card(
        colors = CardDefaults.cardColors(containerColor = colors.surface),
        elevation = CardDefaults.cardElevation(0.dp)
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(2.dp),
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)
        ) {
            Text(label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(value, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
        }
    }
}

@Composable
internal fun IntimateMonthStatsCard(stats: IntimateMonthStats, onCopy: (String) -> Unit) {
    val colors = AppChromeTheme.colors

    // Состояние для отображения всплывающего окна с датами
    val showDatesPopup = remember { mutableStateOf<String?>(null) }

    // The card's copy text is rebuilt only when its stats change.
    val content = remember(stats) { buildCopyText(stats) }
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(end = 5.dp)
            .clickable { onCopy(content) },
        colors = CardDefaults.cardColors(containerColor = colors.surfaceVariant),
        elevation = CardDefaults.cardElevation(5.dp)
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Summary chips
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                MiniStatChip(label = "Дней с близостью", value = stats.daysWithSex.toString())
                MiniStatChip(label = "Раундов", value = stats.rounds.toString())
            }

            Divider(color = colors.divider)

            // Shows a placeholder instead of the type list for a month with no days.
            if (stats.daysWithSex == 0) {
                Text(
                    text = "Нет данных в этом месяце",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    stats.typeCounts.forEach { (type, count) ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Row(
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text("• ", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                Text(
                                    text = type,
                                    style = MaterialTheme.typography.bodyMedium,
                                    modifier = Modifier.clickable {
                                        // Setting the type opens the dialog built below the card.
                                        showDatesPopup.value = type
                                    },
                                    textDecoration = TextDecoration.Underline
                                )
                            }
                            // This is the occurrence count from buildMonthStats, not the number of
                            // days.
                            Text(count.toString(), style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }

            Spacer(Modifier.height(2.dp))
        }
    }

    // Окно с датами для выбранного типа
    showDatesPopup.value?.let { type ->
        val dates = stats.typeDates[type].orEmpty()
        // Dismissing the dialog and pressing close both reset the state to null, which removes the
        // dialog.
        Dialog(onDismissRequest = { showDatesPopup.value = null }) {
            CenteredActionCard(onClose = { showDatesPopup.value = null }) {
                Text(
                    text = type,
                    color = colors.primaryText
                )
                Spacer(Modifier.height(14.dp))
                if (dates.isEmpty()) {
                    Text("Нет дат", color = colors.secondaryText)
                } else {
                    // Only day and month are shown, since every date belongs to the card's month.
                    val fmt = DateTimeFormatter.ofPattern("dd.MM")
                    val datesText = dates.sorted().joinToString(", ") { it.format(fmt) }
                    Text(
                        text = datesText,
                        color = colors.primaryText
                    )
                }
            }
        }
    }
}

private fun buildCopyText(stats: IntimateMonthStats): String {
    // FULL_STANDALONE asks for the standalone month name (for example "март" in Russian), and the
    // next line capitalises its first letter, giving "Март".
    val montName = stats.ym.month.getDisplayName(java.time.format.TextStyle.FULL_STANDALONE, Locale.getDefault())
        .replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
    val sb = StringBuilder()
    sb.append("Интимная статистика за ")
        .append(montName).append(" ").append(stats.ym.year).append("\n")
        .append("Дней с близостью: ").append(stats.daysWithSex).append("\n")
        .append("Раундов: ").append(stats.rounds).append("\n")
    // For a month with no days the text ends after the three summary lines.
    if (stats.daysWithSex == 0) {
        return sb.toString().trimEnd()
    }
    sb.append("Виды (по популярности):\n")
    val fmt = DateTimeFormatter.ofPattern("dd.MM")
    stats.typeCounts.forEach { (type, count) ->
        val dates = stats.typeDates[type].orEmpty()
        val datesStr = dates.sorted().joinToString(", ") { it.format(fmt) }
        sb.append("• ").append(type).append(": ").append(count)
        // The date list in parentheses is added only when the type has dates.
        if (datesStr.isNotBlank()) sb.append(" (").append(datesStr).append(")")
        sb.append("\n")
    }
    // trimEnd drops the trailing newline of the last line.
    return sb.toString().trimEnd()
}
