/*
 * Builds a per-month note count for one calendar and year, then shows it as a chart view, a list
 * of copyable month cards, or an empty-year message. Notes come from the stored calendar data
 * flow, are reduced to parsed dates of non-blank notes, and are then grouped into months. The same
 * month stats feed the cards, the charts and the whole-year text sent to the caller through
 * onYearCopyText.
 */
package com.example.calendarapp.core.ui.screens.stats

import android.widget.Toast

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.ui.theme.AppChromeTheme

import java.time.LocalDate
import java.time.YearMonth

@Composable
fun MainStatisticsContent(
    year: Int = LocalDate.now().year,
    calendarId: String,
    modifier: Modifier = Modifier,
    onYearCopyText: ((String?) -> Unit)? = null,
    charts: Boolean = false
) {
    val colors = AppChromeTheme.colors
    val context = LocalContext.current
    val clipboardManager = LocalClipboardManager.current
    // All twelve months of the chosen year, rebuilt only when the year changes.
    val months = remember(year) { (1..12).map { YearMonth.of(year, it) } }
    val listState = rememberLazyListState()

    val calendarDataMap by CalendarDataStorage.getCalendarDataFlow(context)
        .collectAsState(initial = CalendarDataStorage.CalendarDataMap())
    // Null when no calendar has this id; the notes below then fall back to an empty list.
    val calendar = remember(calendarDataMap, calendarId) { calendarDataMap.calendars[calendarId] }
    val notes = calendar?.notes.orEmpty()

    // Notes whose date fails to parse or whose text is blank are dropped; two notes on the same
    // day stay as two entries and are both counted.
    val datesWithNotes = remember(calendar) {
        notes.mapNotNull { note ->
            runCatching { LocalDate.parse(note.date) }.getOrNull()?.takeIf { note.text.isNotBlank() }
        }
    }

    // Note counts per month of the year; months without notes are left out
    val monthStats by remember(months, datesWithNotes) {
        derivedStateOf {
            months.mapNotNull { ym ->
                val count = datesWithNotes.count { date ->
                    date.year == ym.year && date.monthValue == ym.monthValue
                }
                // Notes dated in other years never match. For example, notes on 2024-03-05 and
                // 2024-03-20 with year 2024 give MainMonthStats(March 2024, 2).
                if (count > 0) MainMonthStats(ym, count) else null
            }
        }
    }

    // Text for the whole year, handed to the caller (null when there is nothing to copy)
    val allText = remember(monthStats) {
        // Month blocks are separated by a blank line, so they stay readable when pasted together.
        if (monthStats.isEmpty()) null
        else monthStats.joinToString(separator = "\n\n") { buildMainCopyText(it) }
    }

    // Runs again on every change of allText, including a change to null, and runs in both chart
    // and list mode because it comes before either early return.
    LaunchedEffect(allText) {
        onYearCopyText?.invoke(allText)
    }

    // In chart mode, the list and the empty message are never composed.
    if (charts) {
        StatisticsChartsContent(mainChartsModel(year, monthStats), calendarId, modifier)
        return
    }

    if (monthStats.isEmpty()) {
        Text(
            text = "В этом году нет заметок.",
            modifier = modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            color = colors.secondaryText
        )
        return
    }

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // One row per month that has notes, in calendar order.
        items(monthStats) { stats ->
            StatisticsMonthRow(
                ym = stats.ym,
                content = {
                    MainMonthStatsCard(
                        stats = stats,
                        onCopy = remember(clipboardManager, context) {
                            { text: String ->
                                clipboardManager.setText(AnnotatedString(text))
                                Toast.makeText(context, "Скопировано", Toast.LENGTH_SHORT).show()
                            }
                        }
                    )
                }
            )
        }
    }
}

@Composable
internal fun MainMonthStatsCard(
    stats: MainMonthStats,
    onCopy: (String) -> Unit
) {
    val colors = AppChromeTheme.colors

    // Built once per stats value and reused on each click.
    val copyText = remember(stats) { buildMainCopyText(stats) }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(end = 5.dp)
            .clickable { onCopy(copyText) },
        colors = CardDefaults.cardColors(containerColor = colors.surfaceVariant),
        elevation = CardDefaults.cardElevation(defaultElevation = 5.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            StatChip(label = "Заметки", value = stats.notesCount.toString())
        }
    }
}

/**
 * Produces the text for one month. March 2024 with 2 notes gives two lines with the period written
 * as 3.2024 and the count 2. The month is not zero-padded, and trimEnd removes the trailing
 * newline left by the last appendLine.
 */
private fun buildMainCopyText(stats: MainMonthStats): String {
    return buildString {
        appendLine("Статистика за ${stats.ym.monthValue}.${stats.ym.year}")
        appendLine("Заметки: ${stats.notesCount}")
    }.trimEnd()
}
