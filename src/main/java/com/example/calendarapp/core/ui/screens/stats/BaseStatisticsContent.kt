/*
 * Builds a year of statistics for the "base" calendar entry by collecting stored calendar data and
 * holiday settings as Compose state. These become date-sorted birthday and holiday pairs plus
 * parsed note dates, which are bucketed into one BaseMonthStats per month. The same month stats
 * feed the month cards, a chart model when charts is set, and a plain-text export handed to the
 * caller. Card copy text and the year export both come from buildCopyText, so the two match for
 * each month.
 */
package com.example.calendarapp.core.ui.screens.stats

import android.widget.Toast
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
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.events.HolidayResolver
import com.example.calendarapp.core.events.HolidaySettings
import com.example.calendarapp.core.events.HolidaySettingsRepository
import com.example.calendarapp.core.ui.theme.AppChromeTheme
import java.time.LocalDate
import java.time.YearMonth
import java.util.Locale

/**
 * Renders either the chart view or a list of month cards, and in both modes passes the combined
 * year text to onYearCopyText. Changing year rebuilds the month list and every year-keyed list
 * below.
 */
@Composable
fun BaseStatisticsContent(
    year: Int = LocalDate.now().year,
    modifier: Modifier = Modifier,
    onYearCopyText: ((String?) -> Unit)? = null,
    charts: Boolean = false
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // Always twelve YearMonth values from January to December of year, in order, which fixes the
    // order of both the cards and the copy text.
    val months = remember(year) { (1..12).map { YearMonth.of(year, it) } }

    val listState = rememberLazyListState()

    // Starts from an empty CalendarDataMap, so the first frames show twelve months with zero
    // counts until the flow emits.
    val data by CalendarDataStorage.getCalendarDataFlow(context).collectAsState(CalendarDataStorage.CalendarDataMap())
    // Until the stored settings load, the fallback disables Google birthdays, and this can briefly
    // differ from what the user saved.
    val holidaySettings by HolidaySettingsRepository.settingsFlow(context)
        .collectAsState(HolidaySettings(googleBirthdaysEnabled = false))

    // If the "base" key is absent, baseEntry is null and the extract and resolve calls below
    // receive null.
    val baseEntry = remember(data) { data.calendars["base"] }
    // Map entries become (date, names) pairs sorted by date, so month filtering and card lines
    // come out in calendar order. The list is recomputed when the entry, the settings or the year
    // change.
    val birthdays = remember(baseEntry, holidaySettings, year) {
        CalendarDataStorage.extractBirthdaysForYear(baseEntry, year, holidaySettings.googleBirthdaysEnabled)
            .entries.sortedBy { it.key }.map { it.key to it.value }
    }
    val holidays = remember(baseEntry, holidaySettings, year) {
        HolidayResolver.combinedMapForYear(baseEntry, holidaySettings, year)
            .entries.sortedBy { it.key }.map { it.key to it.value }
    }
    // A note counts only if its date string parses as an ISO LocalDate and its text is not blank.
    // Otherwise runCatching or takeIf yields null and mapNotNull drops it.
    val noteDates = remember(baseEntry) {
        (baseEntry?.notes ?: emptyList()).mapNotNull { note ->
            runCatching { LocalDate.parse(note.date) }.getOrNull().takeIf { note.text.isNotBlank() }
        }
    }

    // For each month, keeps the pairs and note dates whose year and month match. For example, a
    // note on 2024-03-15 counts only toward March when year is 2024.
    val monthStats by remember(months, birthdays, holidays, noteDates) {
        derivedStateOf {
            months.map { ym ->
                val b = birthdays.filter { it.first.year == ym.year && it.first.monthValue == ym.monthValue }
                val h = holidays.filter { it.first.year == ym.year && it.first.monthValue == ym.monthValue }
                val nTotal = noteDates.count { it.year == ym.year && it.monthValue == ym.monthValue }
                BaseMonthStats(ym, b, h, nTotal)
            }
        }
    }
    // Month blocks are separated by a blank line, giving one January-to-December text for the
    // whole year.
    val yearText = remember(monthStats) {
        if (monthStats.isEmpty()) null else monthStats.joinToString("\n\n") { buildCopyText(it) }
    }
    // Keyed on yearText, so the callback fires on first composition and then only when the text
    // changes.
    LaunchedEffect(yearText) { onYearCopyText?.invoke(yearText) }
    // Returns after the chart so the list below is never composed in chart mode.
    if (charts) {
        StatisticsChartsContent(baseChartsModel(year, monthStats), "base", modifier)
        return
    }
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // One card per month, including months whose counts are all zero.
        items(monthStats) { st ->
            StatisticsMonthRow(ym = st.ym) {
                BaseMonthStatsCard(
                    stats = st,
                    onCopy = { text ->
                        clipboard.setText(AnnotatedString(text))
                        Toast.makeText(context, "Скопировано", Toast.LENGTH_SHORT).show()
                    }
                )
            }
        }
    }
}

/**
 * Shows the counters as chips, then the birthday and holiday lines. A tap anywhere on the card
 * copies the same text that buildCopyText adds to the year export.
 */
@Composable
private fun BaseMonthStatsCard(stats: BaseMonthStats, onCopy: (String) -> Unit) {
    val colors = AppChromeTheme.colors
    // Cached per stats value so the text is not rebuilt on every recomposition. The click lambda
    // captures this value.
    val copyText = remember(stats) { buildCopyText(stats) }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(end = 5.dp)
            .clickable { onCopy(copyText) },
        colors = CardDefaults.cardColors(containerColor = colors.surfaceVariant),
        elevation = CardDefaults.cardElevation(defaultElevation = 5.dp)
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Чипы сверху
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                StatChip(label = "ДР", value = stats.birthdaysCount.toString())
                StatChip(label = "Праздн.", value = stats.holidaysCount.toString())
                StatChip(label = "Заметки", value = stats.notesCount.toString())
            }
            Divider()

            // Дни рождения — каждый на отдельной строке
            if (stats.birthdaysCount > 0) {
                SectionTitle("Дни рождения")
                val items = stats.birthdays
                // Each date gives one line with its names joined by commas, e.g. "• 5: A, B".
                NamesList(items) { date, names ->
                    "• ${date.dayOfMonth}: ${names.joinToString(", ")}"
                }
                Divider()
            }

            // Праздники — каждый на отдельной строке
            if (stats.holidaysCount > 0) {
                val items = stats.holidays
                // This remember sits inside the if, so grouping is only composed while the month
                // has holidays.
                val grouped = remember(items) { groupHolidaysByTitle(stats.holidays) }
                SectionTitle("Праздники")
                // One line per distinct title, e.g. "• 1-3: Title".
                GroupedNamesList(grouped) { holiday -> "• ${holiday.daysLabel}: ${holiday.title}" }
            }
        }
    }
}

/**
 * Section heading followed by a small fixed gap.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(
        text = text,
        color = AppChromeTheme.colors.primaryText,
        style = MaterialTheme.typography.bodyLarge,
        fontWeight = FontWeight.SemiBold
    )
    Spacer(Modifier.height(2.dp))
}

@Composable
private fun NamesList(
    items: List<Pair<LocalDate, List<String>>>,
    lineFormatter: (LocalDate, List<String>) -> String
) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        items.forEach { (date, names) ->
            Text(
                text = lineFormatter(date, names),
                color = AppChromeTheme.colors.primaryText,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

@Composable
private fun <T> GroupedNamesList(
    items: List<T>,
    lineFormatter: (T) -> String
) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        items.forEach { item ->
            Text(
                text = lineFormatter(item),
                color = AppChromeTheme.colors.primaryText,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

/**
 * Writes the plain-text form of one month: a month.year header, then each section's count, with
 * birthday lines per date and grouped holiday lines.
 */
private fun buildCopyText(stats: BaseMonthStats): String {
    val sb = StringBuilder()
    sb.appendLine("Статистика за ${stats.ym.monthValue}.${stats.ym.year}")
    sb.appendLine("Дни рождения: ${stats.birthdaysCount}")
    if (stats.birthdaysCount > 0) {
        stats.birthdays.forEach { (date, names) ->
            sb.appendLine("• ${date.dayOfMonth}: ${names.joinToString(", ")}")
        }
    }
    sb.appendLine("Праздники: ${stats.holidaysCount}")
    if (stats.holidaysCount > 0) {
        groupHolidaysByTitle(stats.holidays).forEach { holiday ->
            sb.appendLine("• ${holiday.daysLabel}: ${holiday.title}")
        }
    }
    sb.appendLine("Заметки: ${stats.notesCount}")
    // trimEnd drops the newline left by the last appendLine, so months joined with "\n\n" are
    // separated by exactly one blank line.
    return sb.toString().trimEnd()
}

/**
 * Merges holidays by title, ignoring case, so a title that repeats across dates becomes one
 * GroupedHoliday with a day-range label. Only the day of month is kept, so all input dates are
 * expected to share one month.
 */
private fun groupHolidaysByTitle(holidays: List<Pair<LocalDate, List<String>>>): List<GroupedHoliday> {
    // Собираем все дни по названию, по месяцу (в рамках текущей месячной карточки month уже равен),
    // сортируем и склеиваем последовательные дни в диапазон
    val grouped = LinkedHashMap<String, Pair<String, MutableList<Int>>>() // key(lowercase) -> (original, dayList)
    // Sorting by date first makes both the kept spelling and the group order follow the calendar.
    holidays.sortedBy { it.first }.forEach { (date, names) ->
        names.forEach { raw ->
            val title = raw.trim()
            // Names that are blank after trimming are skipped.
            if (title.isEmpty()) return@forEach
            // Lowercasing with the default locale merges "New Year" and "new year" into one group,
            // keeping the spelling seen first.
            val key = title.lowercase(Locale.getDefault())
            val cur = grouped[key]
            // A title listed twice on the same date adds its day only once.
            if (cur == null) grouped[key] = title to mutableListOf(date.dayOfMonth)
            else if (!cur.second.contains(date.dayOfMonth)) cur.second.add(date.dayOfMonth)
        }
    }
    return grouped.values.map { (title, days) ->
        GroupedHoliday(title = title, daysLabel = formatDayRanges(days))
    }
}

/**
 * Collapses day numbers into comma-separated runs. For [10, 1, 2, 3, 7, 9], the sorted list
 * 1,2,3,7,9,10 gives "1-3,7,9-10", and an empty list gives an empty string.
 */
private fun formatDayRanges(days: List<Int>): String {
    if (days.isEmpty()) return ""
    val sorted = days.distinct().sorted()
    val ranges = mutableListOf<String>()
    var start = sorted.first()
    var prev = sorted.first()
    // start and prev mark the current run; a gap closes that run and opens a new one at i.
    for (i in sorted.drop(1)) {
        if (i == prev + 1) {
            prev = i
        } else {
            ranges.add(formatDayRange(start, prev))
            start = i
            prev = i
        }
    }
    // The last run is never closed inside the loop, so it is added here.
    ranges.add(formatDayRange(start, prev))
    return ranges.joinToString(",")
}

/**
 * A one-day run prints as a single number: (7, 7) gives "7" and (1, 3) gives "1-3".
 */
private fun formatDayRange(a: Int, b: Int): String = if (a == b) a.toString() else "$a-$b"
