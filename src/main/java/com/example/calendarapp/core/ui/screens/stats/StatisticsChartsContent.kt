package com.example.calendarapp.core.ui.screens.stats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.calendarapp.core.data.StatisticsChartsPrefs
import com.example.calendarapp.core.data.StatisticsChartsUiState
import com.example.calendarapp.core.models_calendar.work_logic.WorkMoney
import com.example.calendarapp.core.store.StoreFeatures
import com.example.calendarapp.core.ui.theme.AppChromeTheme
import java.time.Month
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

/**
 * The charts mode of the statistics screen: the model's cards with their saved settings, or, without
 * Premium, chart-shaped placeholders under the Premium lock.
 */
@Composable
internal fun StatisticsChartsContent(model: ChartsModel, calendarId: String, modifier: Modifier = Modifier) {
    val colors = AppChromeTheme.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val persistedUiState = remember(context) { StatisticsChartsPrefs.uiStateFlow(context) }
        .collectAsState(StatisticsChartsUiState())
    val hasPremiumAccess = StoreFeatures.premiumAccess.hasPremiumAccess
    val cards = model.cards
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item {
            Text(model.title, color = colors.primaryText, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(horizontal = 12.dp))
            Text(model.subtitle, color = colors.secondaryText, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(horizontal = 12.dp))
        }
        if (cards.isEmpty()) {
            item { Text(model.emptyMessage.orEmpty(), color = colors.secondaryText, modifier = Modifier.padding(12.dp)) }
        } else if (hasPremiumAccess) {
            val content = StatisticsChartsItemContent(cards, calendarId, scope, context, persistedUiState)
            items(
                cards.size,
                key = StatisticsChartsPreviewKeys({ it.title }, cards),
                contentType = StatisticsChartsContentTypes({ it.kind }, cards)
            ) { content.invoke(this, it) }
        } else {
            val placeholders = cards.map { card ->
                ChartPlaceholderCard(card.title, card.subtitle, when (card.kind) {
                    ChartKind.Bars -> ChartPreviewStyle.Bars
                    ChartKind.Line -> ChartPreviewStyle.Line
                    ChartKind.Ranking -> ChartPreviewStyle.Split
                })
            }
            val content = ChartPlaceholderItem(placeholders, hasPremiumAccess)
            items(placeholders.size) { content.invoke(this, it) }
        }
    }
}

private val chartColors = listOf(Color(0xFF4C8BF5), Color(0xFF34A853), Color(0xFFF2A900), Color(0xFFE5533D))

private fun monthLabels(): List<String> =
    Month.entries.map { it.getDisplayName(TextStyle.SHORT_STANDALONE, Locale("ru")).trimEnd('.') }

/** One value a month of the year, January first; a month without stats is 0. */
private fun <T> yearSeries(name: String, colorIndex: Int, stats: List<T>, ym: (T) -> YearMonth, value: (T) -> Number) =
    stats.associateBy { ym(it).monthValue }.let { byMonth ->
        ChartSeries(name, (1..12).map { byMonth[it]?.let(value)?.toFloat() ?: 0f }, chartColors[colorIndex])
    }

private fun monthCard(title: String, kind: ChartKind, vararg series: ChartSeries, zeroLine: Boolean = false) =
    ChartCardModel(title, "по месяцам", kind, series.toList(), xLabels = monthLabels(), highlightZeroLine = zeroLine)

private fun rankingCard(title: String, counts: List<Pair<String, Int>>): ChartCardModel {
    val ranking = counts.groupBy({ it.first }, { it.second }).map { (label, n) -> RankingItem(label, n.sum()) }
        .sortedByDescending { it.value }.take(10)
    return ChartCardModel(title, "за год", ChartKind.Ranking, ranking = ranking)
}

private fun chartsModel(year: Int, subtitle: String, hasData: Boolean, cards: () -> List<ChartCardModel>) =
    ChartsModel("Графики за $year", subtitle, if (hasData) cards() else emptyList(), "Нет данных за $year")

internal fun workChartsModel(year: Int, stats: List<WorkMonthStats>, showOvertime: Boolean) =
    chartsModel(year, "Работа", stats.isNotEmpty()) {
        val rubles = { s: WorkMonthStats -> s.totalIncome.toFloat() / WorkMoney.SCALE }
        listOf(
            monthCard(
                "Часы", ChartKind.Bars,
                *listOfNotNull(
                    yearSeries("Часы", 0, stats, { it.ym }) { it.workHours },
                    if (showOvertime) yearSeries("Переработка", 2, stats, { it.ym }) { it.overtimeHours } else null
                ).toTypedArray()
            ),
            monthCard("Доход, ₽", ChartKind.Line, yearSeries("Итого", 1, stats, { it.ym }, rubles),
                yearSeries("Расходы", 3, stats, { it.ym }) { it.expense.toFloat() / WorkMoney.SCALE }, zeroLine = true),
        )
    }

internal fun cookingChartsModel(year: Int, stats: List<CookingMonthStats>) =
    chartsModel(year, "Готовка", stats.isNotEmpty()) {
        listOf(
            monthCard("Готовка", ChartKind.Bars, yearSeries("Дни готовки", 0, stats, { it.ym }) { it.cookingDays },
                yearSeries("Блюда", 1, stats, { it.ym }) { it.cookedDishes }),
            rankingCard("Популярные блюда", stats.flatMap { it.dishCounts }),
        )
    }

internal fun intimateChartsModel(year: Int, stats: List<IntimateMonthStats>) =
    chartsModel(year, "Близость", stats.isNotEmpty()) {
        listOf(
            monthCard("Близость", ChartKind.Bars, yearSeries("Дни", 0, stats, { it.ym }) { it.daysWithSex },
                yearSeries("Раунды", 3, stats, { it.ym }) { it.rounds }),
            rankingCard("Типы", stats.flatMap { it.typeCounts }),
        )
    }

internal fun fateChartsModel(year: Int, stats: List<FateMonthStats>) =
    chartsModel(year, "Предсказания", stats.any { it.hitCount + it.partialCount + it.missCount > 0 }) {
        listOf(
            monthCard("Предсказания", ChartKind.Bars, yearSeries("Сбылось", 1, stats, { it.ym }) { it.hitCount },
                yearSeries("Частично", 2, stats, { it.ym }) { it.partialCount },
                yearSeries("Не сбылось", 3, stats, { it.ym }) { it.missCount })
        )
    }

internal fun mainChartsModel(year: Int, stats: List<MainMonthStats>) =
    chartsModel(year, "Заметки", stats.isNotEmpty()) {
        listOf(monthCard("Заметки", ChartKind.Bars, yearSeries("Заметки", 0, stats, { it.ym }) { it.notesCount }))
    }

internal fun baseChartsModel(year: Int, stats: List<BaseMonthStats>) =
    chartsModel(year, "Основной", stats.any { it.birthdaysCount + it.holidaysCount + it.notesCount > 0 }) {
        listOf(
            monthCard("События", ChartKind.Bars, yearSeries("Дни рождения", 0, stats, { it.ym }) { it.birthdaysCount },
                yearSeries("Праздники", 1, stats, { it.ym }) { it.holidaysCount },
                yearSeries("Заметки", 2, stats, { it.ym }) { it.notesCount })
        )
    }

/** One point a cycle of the year, labelled by its first day; a mark not set is 0. */
internal fun femaleChartsModel(year: Int, stats: List<FemaleCycleStats>) =
    chartsModel(year, "Цикл", stats.isNotEmpty()) {
        val labels = stats.map { it.start.format(DateTimeFormatter.ofPattern("d.MM")) }
        val series = { name: String, color: Int, value: (FemaleCycleStats) -> Int? ->
            ChartSeries(name, stats.map { (value(it) ?: 0).toFloat() }, chartColors[color])
        }
        listOf(
            ChartCardModel("Длительность", "дней по циклам", ChartKind.Line,
                listOf(series("Дни", 3) { (it.end.toEpochDay() - it.start.toEpochDay() + 1).toInt() }),
                xLabels = labels, useFemaleLineChart = true),
            ChartCardModel("Самочувствие", "оценки 1–5 по циклам", ChartKind.Line,
                listOf(series("Раздражительность", 2) { it.irritability }, series("Боль", 3) { it.pain }, series("Обильность", 0) { it.flow }),
                xLabels = labels, useFemaleLineChart = true),
        )
    }
