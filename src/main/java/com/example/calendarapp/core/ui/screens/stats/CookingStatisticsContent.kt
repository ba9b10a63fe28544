/*
 * Builds a year of per-month cooking statistics for one calendar and shows them either as charts
 * or as a list of month cards. Collected calendar data yields the calendar's "cookingPlan" JSON,
 * which is decoded into a map from date to recipe ids. Recipe titles come from "cookingRecipes" of
 * the same calendar, or of the "base" calendar when the calendar has none. buildMonthStats turns
 * each month into counts, and months without cooking days are dropped. The joined text for the
 * year is passed to the caller, and tapping a card copies that month's text. Bad or missing JSON
 * decodes to empty maps, so the screen then shows the "no data" line.
 */
package com.example.calendarapp.core.ui.screens.stats

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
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
import com.example.calendarapp.core.ui.theme.AppChromeTheme
import kotlinx.serialization.json.Json
import java.time.YearMonth
import java.util.Locale

/**
 * Статистика готовки за год по месяцам.
 *
 * Берёт данные из CalendarDataStorage (calendarId) — последний снимок значений в calendars[calendarId].extra.
 */
@Composable
fun CookingStatisticsContent(
    year: Int,
    calendarId: String,
    modifier: Modifier = Modifier,
    onYearCopyText: ((String?) -> Unit)? = null,
    charts: Boolean = false
) {
    val app = AppChromeTheme.colors
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current

    // Twelve YearMonth values for the given year, rebuilt only when the year changes.
    val months = remember(year) { (1..12).map { m -> java.time.YearMonth.of(year, m) } }
    val listState = rememberLazyListState()

    // Подписываемся на flow, чтобы обновлялось при изменении данных
    val calendarDataFlow = CalendarDataStorage.getCalendarDataFlow(context)
    // Until the flow emits, an empty CalendarDataMap is used, so the first frames show the "no
    // data" text.
    val calendarData by calendarDataFlow.collectAsState(initial = CalendarDataStorage.CalendarDataMap())
    // Null when calendarId is absent, which makes planMap empty below.
    val entry = remember(calendarData, calendarId) { calendarData.calendars[calendarId] }

    val planMap = remember(entry) { decodeCookingPlan(entry?.extra?.get("cookingPlan")) }
    // Keyed on the whole data map rather than on entry, because the titles may come from the
    // "base" calendar.
    val recipeTitles = remember(calendarData, calendarId) { buildRecipeIdToTitleMap(calendarData, calendarId) }

    // Months with zero cooking days are removed, so an empty list means the year has no cooking
    // data.
    val monthStats = remember(planMap, recipeTitles, months) {
        months
            .map { ym -> buildMonthStats(ym = ym, planMap = planMap, recipeTitles = recipeTitles) }
            .filter { it.cookingDays > 0 }
    }

    // Month sections are separated by a blank line, and the value is null when no month has data.
    val yearCopyText = remember(monthStats) {
        if (monthStats.isEmpty()) null
        else monthStats.joinToString(separator = "\n\n") { buildCopyText(it) }
    }

    // Передаём наружу текст за год (null, если данных нет)
    LaunchedEffect(yearCopyText) {
        // Runs again whenever the text changes and also passes null, so the caller can clear text
        // it showed before.
        onYearCopyText?.invoke(yearCopyText)
    }

    // Early return: the stats and the year text above are still computed and reported in chart
    // mode, but the list is not composed.
    if (charts) {
        StatisticsChartsContent(cookingChartsModel(year, monthStats), calendarId, modifier)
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
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        } else {
            // Each YearMonth appears once in monthStats, so it works as a stable unique item key.
            items(monthStats, key = { it.ym }) { st ->
                StatisticsMonthRow(
                    ym = st.ym
                ) {
                    // Copying puts the month's text on the system clipboard and confirms it with a
                    // short toast.
                    CookingMonthStatsCard(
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
}

@Composable
private fun CookingMonthStatsCard(
    stats: CookingMonthStats,
    onCopy: (String) -> Unit
) {
    val app = AppChromeTheme.colors
    // Produces the same text as this month's section in the year text.
    val copyText = remember(stats) { buildCopyText(stats) }

    Card(
        modifier = Modifier.fillMaxWidth()
            .padding(end = 5.dp)
            .clickable {
                // The whole card is the tap target for copying.
                onCopy(copyText)
            },
        colors = CardDefaults.cardColors(containerColor = app.surfaceVariant),
        elevation = CardDefaults.cardElevation(defaultElevation = 5.dp)
    ) {
        Column(
            Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {


            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                MiniStatChip("Дни готовки", stats.cookingDays.toString())
                MiniStatChip("Приготовлено блюд", stats.cookedDishes.toString())
            }

            Divider(color = app.divider)

            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Rows follow the order built in buildMonthStats, most frequent dish first.
                for ((name, count) in stats.dishCounts) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                "• ",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium
                            )
                            Text(name, style = MaterialTheme.typography.bodyMedium)
                        }
                        Text(
                            count.toString(),
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            }

        }
    }
}

@Composable
private fun MiniStatChip(label: String, value: String) {
    val app = AppChromeTheme.colors
    Card(
        colors = CardDefaults.cardColors(containerColor = app.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        Column(
            Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Text(
                label,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
            Text(value, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        }
    }
}

/**
 * Goes through every entry of the plan for each month and keeps only the dates inside ym, so
 * building a year costs twelve full passes over the plan.
 */
private fun buildMonthStats(
    ym: YearMonth,
    planMap: Map<String, List<String>>,
    recipeTitles: Map<String, String>
): CookingMonthStats {
    var cookingDays = 0
    var cookedDishes = 0
    val dishCountsMap = mutableMapOf<String, Int>()

    for ((dateKey, recipeIds) in planMap) {
        // A date with an empty recipe list is not counted as a cooking day.
        if (recipeIds.isEmpty()) continue
        // Keys that LocalDate.parse cannot read as ISO dates (yyyy-MM-dd) are skipped without
        // error.
        val date = runCatching { java.time.LocalDate.parse(dateKey) }.getOrNull() ?: continue
        if (date.year != ym.year || date.monthValue != ym.monthValue) continue

        cookingDays += 1
        // Counts every id, repeats included: a day with ["a","a","b"] adds 1 day and 3 dishes.
        cookedDishes += recipeIds.size

        for (id in recipeIds) {
            // Ids with no known title all share one placeholder title. Several missing recipes,
            // like recipes that share a title, therefore merge into a single row.
            val title = recipeTitles[id] ?: "Удалённое блюдо"
            dishCountsMap[title] = (dishCountsMap[title] ?: 0) + 1
        }
    }

    // Sorted by count, highest first, with ties broken by the lowercased name in the default
    // locale. For example {soup:2, Bread:2, Rice:3} becomes Rice 3, Bread 2, soup 2.
    val dishCounts = dishCountsMap.entries
        .sortedWith(
            compareByDescending<MutableMap.MutableEntry<String, Int>> { it.value }
                .thenBy { it.key.lowercase(Locale.getDefault()) }
        )
        .map { it.key to it.value }

    return CookingMonthStats(
        ym = ym,
        cookingDays = cookingDays,
        cookedDishes = cookedDishes,
        dishCounts = dishCounts
    )
}

private fun buildCopyText(stats: CookingMonthStats): String {
    // The standalone full month name in the device locale, with its first character converted to
    // title case.
    val monthTitle = stats.ym.month
        .getDisplayName(java.time.format.TextStyle.FULL_STANDALONE, Locale.getDefault())
        .replaceFirstChar { ch -> if (ch.isLowerCase()) ch.titlecase() else ch.toString() }

    // trimEnd drops the trailing newline left by the last appendLine.
    return buildString {
        appendLine("Статистика готовки за $monthTitle ${stats.ym.year}")
        appendLine("Дни готовки: ${stats.cookingDays}")
        appendLine("Приготовлено блюд: ${stats.cookedDishes}")
        if (stats.dishCounts.isNotEmpty()) {
            appendLine("Блюда (по популярности):")
            for ((name, count) in stats.dishCounts) {
                appendLine("• $name: $count")
            }
        }
    }.trimEnd()
}

/**
 * Unknown keys are ignored, so recipe objects with fields beyond those of CookingRecipe still
 * decode.
 */
private val statsJson = Json { ignoreUnknownKeys = true }

/**
 * Expects a JSON object that maps date strings to arrays of recipe id strings. Null, blank or
 * malformed input gives an empty map.
 */
private fun decodeCookingPlan(raw: String?): Map<String, List<String>> {
    if (raw.isNullOrBlank()) return emptyMap()
    return runCatching { statsJson.decodeFromString<Map<String, List<String>>>(raw) }
        .getOrElse { emptyMap() }
}

private fun buildRecipeIdToTitleMap(
    data: CalendarDataStorage.CalendarDataMap,
    calendarId: String
): Map<String, String> {
    // A missing calendar gives a null extra, and so no own titles.
    val cal = data.calendars[calendarId]
    val ownTitles = decodeCookingRecipesTitles(cal?.extra?.get("cookingRecipes"))
    // The base titles are used only when the own titles are empty, which also happens when the
    // calendar's recipe JSON fails to decode.
    if (ownTitles.isNotEmpty()) return ownTitles

    // Если у календаря нет своих рецептов, берём из базового
    return decodeCookingRecipesTitles(data.calendars["base"]?.extra?.get("cookingRecipes"))
}

private fun decodeCookingRecipesTitles(raw: String?): Map<String, String> {
    if (raw.isNullOrBlank()) return emptyMap()
    // The return inside getOrElse leaves decodeCookingRecipesTitles itself with an empty map when
    // decoding fails.
    val list = runCatching {
        statsJson.decodeFromString<List<CalendarDataStorage.CookingRecipe>>(raw)
    }.getOrElse { return emptyMap() }
    // If an id occurs twice, the later recipe's title replaces the earlier one.
    return list.associate { it.id to it.title }
}
