/*
 * Shows how many fate-prediction ratings fell into each month of one year for one calendar, either
 * as a scrollable list of month cards or as charts. FateStatisticsContent collects the stored
 * calendar data, sorts each dated rating into a hit, partial or miss count for its month, and
 * joins every month's copy text into one block that it passes up through onYearCopyText. Tapping a
 * month card copies that month's text to the clipboard. buildCopyText and formatMonthTitle produce
 * the same text for the single-month copy and the whole-year copy.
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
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
import com.example.calendarapp.core.models_calendar.FateCalendar
import com.example.calendarapp.core.ui.theme.AppChromeTheme
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale

/**
 * These strings are compared with the rating values returned by extractFatePredictionRatings. A
 * rating with any other value is counted in none of the three totals.
 */
private const val FATE_RATING_HIT = "hit"
private const val FATE_RATING_PARTIAL = "partial"
private const val FATE_RATING_MISS = "miss"

@Composable
fun FateStatisticsContent(
    year: Int,
    calendar: FateCalendar,
    modifier: Modifier = Modifier,
    onYearCopyText: ((String?) -> Unit)? = null,
    charts: Boolean = false
) {
    val colors = AppChromeTheme.colors
    val context = LocalContext.current
    val today = YearMonth.from(LocalDate.now())
    val allMonths = remember(year) { (1..12).map { YearMonth.of(year, it) } }
    // Months after the current month are dropped. With today in March 2025, year 2025 gives
    // January to March, any earlier year gives all twelve months, and year 2026 gives an empty
    // list.
    val months = remember(year, today) { allMonths.filter { ym -> !ym.isAfter(today) } }
    val listState = rememberLazyListState()
    val dataState = CalendarDataStorage.getCalendarDataFlow(context)
        .collectAsState(initial = CalendarDataStorage.CalendarDataMap())

    // dataState.value is one of the remember keys, so each new emission from the storage flow
    // rebuilds the derived state. A change of calendar, year or current month also rebuilds it.
    val monthStats by remember(calendar.id, year, today, dataState.value) {
        derivedStateOf {
            val byCal = dataState.value.calendars[calendar.id]
            val fateRatings = CalendarDataStorage.extractFatePredictionRatings(byCal)
            months.map { ym ->
                var hit = 0
                var partial = 0
                var miss = 0
                // Each month scans the whole rating map, so a rating dated in another year never
                // matches any month in the list.
                for ((date, rating) in fateRatings) {
                    if (YearMonth.from(date) != ym) continue
                    when (rating) {
                        FATE_RATING_HIT -> hit++
                        FATE_RATING_PARTIAL -> partial++
                        FATE_RATING_MISS -> miss++
                    }
                }
                // A month with no matching ratings still produces an entry, with all three counts
                // at zero.
                FateMonthStats(
                    ym = ym,
                    hitCount = hit,
                    partialCount = partial,
                    missCount = miss
                )
            }
        }
    }

    // The result is null only when no month of the year has started yet. Otherwise the month
    // blocks are separated by a blank line.
    val allMonthStatsText = remember(monthStats) {
        if (monthStats.isEmpty()) null else {
            monthStats.joinToString("\n\n") { stats -> buildCopyText(stats) }
        }
    }

    // This effect is registered before the charts branch, so the caller receives the year text in
    // both modes. It runs again each time the text changes.
    LaunchedEffect(allMonthStatsText) {
        onYearCopyText?.invoke(allMonthStatsText)
    }

    // The early return means the scroll effect at the end of this function is never registered in
    // chart mode.
    if (charts) {
        StatisticsChartsContent(fateChartsModel(year, monthStats), calendar.id, modifier)
        return
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colors.screenBackground),
        contentAlignment = Alignment.TopStart
    ) {
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // This branch is reached only when months is empty, because every listed month gets a
            // stats entry even when it has no ratings.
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
                items(monthStats) { stats ->
                    StatisticsMonthRow(
                        ym = stats.ym,
                        content = { FateMonthStatsCard(stats) }
                    )
                }
            }
        }
    }

    // Scroll to the current month once its stats are in the list.
    LaunchedEffect(year, today, monthStats.size) {
        // The month list always starts at January, so when year is the current year the index is
        // today's month number minus one. For any other year there is no match, and the list stays
        // where it is. The effect is keyed on the list size, so a rating update that leaves the
        // month count unchanged does not scroll again.
        val index = monthStats.indexOfFirst { it.ym == today }
        if (index >= 0) listState.scrollToItem(index)
    }
}

@Composable
private fun FateMonthStatsCard(
    stats: FateMonthStats
) {
    val colors = AppChromeTheme.colors
    val clipboardManager = LocalClipboardManager.current
    val context = LocalContext.current
    // The copy text is rebuilt only when a new stats value is passed to the card.
    val textToCopy = remember(stats) { buildCopyText(stats) }
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(end = 5.dp),
        onClick = {
            clipboardManager.setText(AnnotatedString(textToCopy))
            Toast.makeText(context, "Скопировано", Toast.LENGTH_SHORT).show()
        },
        colors = CardDefaults.cardColors(containerColor = colors.surfaceVariant),
        elevation = CardDefaults.cardElevation(defaultElevation = 5.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each box has a weight of 1f, so the three boxes split the row width evenly after the
            // 10.dp gaps.
            FateStatBox(title = "Сбылось", value = stats.hitCount.toString(), modifier = Modifier.weight(1f))
            FateStatBox(title = "Частично", value = stats.partialCount.toString(), modifier = Modifier.weight(1f))
            FateStatBox(title = "Не сбылось", value = stats.missCount.toString(), modifier = Modifier.weight(1f))
        }
    }
}

@Composable
private fun FateStatBox(title: String, value: String, modifier: Modifier = Modifier) {
    Card(
        modifier = modifier,
        colors = CardDefaults.cardColors(containerColor = AppChromeTheme.colors.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = value,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.SemiBold,
                color = MaterialTheme.colorScheme.onSurface
            )
        }
    }
}

/**
 * For March 2025 with counts 3, 1 and 0, the result is "Статистика судьбы за Март 2025", followed
 * by "Сбылось: 3", "Частично: 1" and "Не сбылось: 0", each on its own line.
 */
private fun buildCopyText(stats: FateMonthStats): String {
    val builder = StringBuilder()
    builder.append("Статистика судьбы за ")
    builder.append(formatMonthTitle(stats.ym))
    builder.append('\n')
    builder.append("Сбылось: ")
    builder.append(stats.hitCount)
    builder.append('\n')
    builder.append("Частично: ")
    builder.append(stats.partialCount)
    builder.append('\n')
    builder.append("Не сбылось: ")
    builder.append(stats.missCount)
    return builder.toString().trimEnd()
}

private fun formatMonthTitle(ym: YearMonth): String {
    // FULL_STANDALONE gives the nominative month form used as a standalone title, not the genitive
    // form used inside a date. The first letter is then title-cased, so March becomes "Март".
    val title = ym.month.getDisplayName(TextStyle.FULL_STANDALONE, Locale("ru"))
    val capitalized = title.replaceFirstChar { ch ->
        ch.titlecase(Locale("ru"))
    }
    return "$capitalized ${ym.year}"
}
