/*
 * A day-action card for a female-cycle calendar: it can set a period's first day, add or remove
 * one marked day, and, on a marked day, rate three 1..5 values for that period. The set of marked
 * ("factual") dates is loaded from CalendarDataStorage by calendar.id, and whether the selected
 * date is in that set decides which buttons and sections appear. A second effect finds the
 * unbroken run of marked days around the selected date and loads the saved ratings stored under
 * the run's first day. Sliders write back under that same key when the user releases them.
 * normalizeValueTo1to5 turns stored numbers into the 1..5 scale, and FivePointSlider draws the
 * custom slider.
 */
package com.example.calendarapp.core.ui.overlays.day_actions

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.models_calendar.BaseCalendar
import com.example.calendarapp.core.models_calendar.FemaleCalendar
import com.example.calendarapp.core.models_calendar.IntimateCalendar
import java.time.LocalDate
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * The larger size is for the current value beside each slider title; the smaller one is for the
 * "1" and "5" range labels.
 */
private val ResultValueFontSize = 20.sp
private val LimitValueFontSize = 14.sp

/**
 * Действия для дня женского календаря.
 */
@Composable
fun FemaleDayActionCard(
    selectedDate: LocalDate,
    calendar: BaseCalendar,
    context: android.content.Context,
    scope: kotlinx.coroutines.CoroutineScope,
    onClose: () -> Unit
) {
    CenteredActionCard(onClose = onClose) {
        // The outer column is kept square by aspectRatio(1f), so the inner column scrolls when the
        // extra rating section makes the content taller than that square.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    "Что сделать с этим днем?",
                    color = Color(0xFF373737),
                    fontSize = 18.sp,
                    style = MaterialTheme.typography.titleMedium
                )
                Spacer(Modifier.height(10.dp))

                // Both known calendar types supply their own periodLength; any other BaseCalendar
                // falls back to 5 days. The value is used only by the first-day action.
                val periodDays = when (calendar) {
                    is FemaleCalendar -> calendar.periodLength
                    is IntimateCalendar -> calendar.periodLength
                    else -> 5
                }

                // Набор уже отмеченных factual дней периода.
                // При смене календаря подтягиваем актуальное состояние из storage.
                val factualPeriodDates: MutableState<Set<LocalDate>> = remember { mutableStateOf(emptySet<LocalDate>()) }

                // This effect is keyed on calendar.id alone, so the set is read once per calendar
                // while this card stays composed. Until the read finishes the set is empty, which
                // hides the toggle button and the rating section.
                LaunchedEffect(calendar.id) {
                    factualPeriodDates.value = CalendarDataStorage.getFemaleFactualPeriodDays(context, calendar.id)
                }

                // The toggle button appears only once at least one day is marked. When the
                // selected date is already marked, the button removes it and the rating section is
                // shown; otherwise the button adds the date.
                val hasFactualDays = factualPeriodDates.value.isNotEmpty()
                val isDeleteMode = factualPeriodDates.value.contains(selectedDate)

                // The write runs in the caller's scope, not in composition. It receives periodDays
                // and onClose, so the card can be closed once the write is done.
                DayActionButton("Добавить первый день месячных") {
                    scope.launch {
                        setFactualPeriodStart(context, calendar, selectedDate, periodDays, onClose)
                    }
                }
                Spacer(Modifier.height(8.dp))

                if (hasFactualDays) {
                    DayActionButton(
                        if (isDeleteMode) "Удалить день месячных"
                        else "Добавить день месячных"
                    ) {
                        scope.launch {
                            toggleFactualDay(context, calendar, selectedDate, onClose)
                        }
                    }
                }

                // ---- State-based UI (только если selectedDate среди factual дней) ----
                val stateStart = remember(calendar.id, selectedDate) { mutableStateOf<LocalDate?>(null) }
                val stateEnd = remember(calendar.id, selectedDate) { mutableStateOf<LocalDate?>(null) }
                // These states are keyed on calendar.id and selectedDate, so picking another day
                // or calendar resets them to null and 1 before the loading effect fills them in
                // again.
                val stateIrritability = remember(calendar.id, selectedDate) { mutableStateOf(1) } // внутри отображаемый диапазон 1..5
                val statePain = remember(calendar.id, selectedDate) { mutableStateOf(1) } // 1..5
                val stateHeaviness = remember(calendar.id, selectedDate) { mutableStateOf(1) } // 1..5

                // Находит связный кластер отмеченных дней, выходящий из точки.
                // Возвращает Pair(minDate, maxDate) для кластера, либо null если точки нет в наборе.
                fun findClusterBounds(marked: Set<LocalDate>, anchor: LocalDate): Pair<LocalDate, LocalDate>? {
                    // A date that is not marked has no run, so it yields null. For example, with
                    // {3, 4, 5, 7} marked and anchor 4, the walk goes back to 3 and forward to 5
                    // and returns (3, 5). Day 7 is left out because day 6 is missing. Both loops
                    // stop, since the set is finite.
                    if (!marked.contains(anchor)) return null
                    var minD = anchor
                    var maxD = anchor

                    // Расширяемся назад
                    while (marked.contains(minD.minusDays(1))) minD = minD.minusDays(1)
                    // Расширяемся вперед
                    while (marked.contains(maxD.plusDays(1))) maxD = maxD.plusDays(1)

                    return minD to maxD
                }

                // 1) Находим сегмент (соседние дни) вокруг выбранной даты — там периоды, которые уже записаны в factual.
                // 2) Загружаем сохраненное состояние (если не сохранено — будут defaults 1..5).
                val markedDaysForLoading = factualPeriodDates.value

                // This effect reruns when the calendar, the selected date or the marked set
                // changes. The bounds are written first so the period label updates even when no
                // run is found. Saved ratings are keyed by the run's first date, so every day in
                // one run shares a single record. A missing record, or a missing field, becomes 1.
                LaunchedEffect(calendar.id, selectedDate, markedDaysForLoading) {
                    val bounds = findClusterBounds(factualPeriodDates.value, selectedDate)
                    stateStart.value = bounds?.first
                    stateEnd.value = bounds?.second
                    if (bounds == null) return@LaunchedEffect
                    val saved = CalendarDataStorage.getFemaleFactualPeriodState(context, calendar.id, bounds.first)
                    stateIrritability.value = normalizeValueTo1to5(saved?.irritability1to5 ?: 1, 1)
                    statePain.value = normalizeValueTo1to5(saved?.pain1to5 ?: 1, 1)
                    stateHeaviness.value = normalizeValueTo1to5(saved?.menstruationsOrDischarge1to5 ?: 1, 1)
                }

                // ✅ State-based UI показываем ТОЛЬКО для отмеченного дня
                if (isDeleteMode) {
                    Spacer(Modifier.height(14.dp))
                    Divider()
                    Spacer(Modifier.height(10.dp))
                    Text("Как твои дела?", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold, color = DayActionBaseTextColor)

                    // ✅ Период под заголовком
                    val startForLabel = stateStart.value
                    val endForLabel = stateEnd.value
                    // The label appears only after both bounds are known. Dates are shown as
                    // day.month with no year; for example, 3 March to 7 March reads "03.03 —
                    // 07.03".
                    if (startForLabel != null && endForLabel != null) {
                        Spacer(Modifier.height(6.dp))
                        val startText = "%02d.%02d".format(startForLabel.dayOfMonth, startForLabel.monthValue)
                        val endText = "%02d.%02d".format(endForLabel.dayOfMonth, endForLabel.monthValue)
                        Text("Период: $startText — $endText", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }

                    // Each slider changes only its local state while being dragged and calls
                    // saveState once on release, so storage gets one write per gesture instead of
                    // one per step.
                    Spacer(Modifier.height(12.dp))

                    // Nothing is saved until the run's start is known, because that date is the
                    // storage key the loading effect reads back. Values are clamped to 1..5 before
                    // writing, and the write runs in the caller's scope.
                    fun saveState() {
                        val start = stateStart.value ?: return
                        val state = CalendarDataStorage.FemaleFactualPeriodState(
                            irritability1to5 = stateIrritability.value.coerceIn(1, 5),
                            pain1to5 = statePain.value.coerceIn(1, 5),
                            menstruationsOrDischarge1to5 = stateHeaviness.value.coerceIn(1, 5)
                        )
                        scope.launch {
                            CalendarDataStorage.setFemaleFactualPeriodState(context, calendar.id, start, state)
                        }
                    }

                    // ---- Сами слайдеры ----
                    FivePointSlider(
                        title = "Болезненность",
                        value = statePain.value,
                        onValueChange = { v -> statePain.value = v },
                        onValueChangeFinished = { saveState() }
                    )

                    Spacer(Modifier.height(12.dp))

                    FivePointSlider(
                        title = "Раздражительность",
                        value = stateIrritability.value,
                        onValueChange = { v -> stateIrritability.value = v },
                        onValueChangeFinished = { saveState() }
                    )

                    Spacer(Modifier.height(12.dp))

                    FivePointSlider(
                        title = "Обильность",
                        value = stateHeaviness.value,
                        onValueChange = { v -> stateHeaviness.value = v },
                        onValueChangeFinished = { saveState() }
                    )

                    Spacer(Modifier.height(6.dp))
                }
            }
        }
    }
}

/**
 * Values already in 1..5 pass through unchanged. Only 0 and 6..10 are rescaled from the 0..10
 * scale by raw/10*4+1, rounded: 0 becomes 1, 6 gives 3.4 and becomes 3, 8 gives 4.2 and becomes 4,
 * and 10 becomes 5. Anything outside 0..10 returns the default.
 */
private fun normalizeValueTo1to5(raw: Int, default: Int): Int {
    // The default is clamped too, so the result always stays within 1..5.
    val d = default.coerceIn(1, 5)
    // Если хранится уже 1..5 — просто используем.
    return if (raw in 1..5) raw
    else if (raw in 0..10) {
        // Переводим старое значение 0..10 в диапазон 1..5
        (((raw / 10f) * 4f) + 1f).roundToInt().coerceIn(1, 5)
    } else d
}

/**
 * A Material3 Slider over 1..5 with steps = 3. Steps counts the stops between the two ends, which
 * gives five positions: 1, 2, 3, 4, 5. The default colours are all transparent, so only the custom
 * thumb and track below are seen, with the whole number shown next to the title.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
private fun FivePointSlider(
    title: String,
    value: Int,
    onValueChange: (Int) -> Unit,
    onValueChangeFinished: () -> Unit
) {
    // ---- Бары слайдеры (1..5) ----
    val barHeight = 32.dp
    // The track canvas is as tall as the stroke width, so each drawn line fills it. The 14dp thumb
    // sits within the slider's 32dp height.
    val barTrackHeight = 3.dp
    val barThumbSize = 14.dp

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The value text has a fixed font size, so the title row does not change height as the
        // value changes.
        Text("$title:", style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.width(6.dp))
        // Значение фиксированного размера.
        Text(
            text = value.toString(),
            fontSize = ResultValueFontSize,
            fontWeight = FontWeight.SemiBold,
            color = DayActionBaseTextColor
        )
    }
    Spacer(Modifier.height(6.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("1", fontSize = LimitValueFontSize)
        // The slider reports floats while dragging; rounding and clamping send the caller only
        // whole values in 1..5, even if a float lands between stops.
        Slider(
            value = value.toFloat(),
            onValueChange = { v -> onValueChange(v.roundToInt().coerceIn(1, 5)) },
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 8.dp)
                .height(barHeight),
            onValueChangeFinished = onValueChangeFinished,
            colors = SliderDefaults.colors(
                thumbColor = Color.Transparent,
                activeTrackColor = Color.Transparent,
                activeTickColor = Color.Transparent,
                inactiveTrackColor = Color.Transparent,
                inactiveTickColor = Color.Transparent
            ),
            valueRange = 1f..5f,
            steps = 3,
            thumb = {
                Box(
                    modifier = Modifier
                        .size(barThumbSize)
                        .background(
                            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.85f),
                            shape = CircleShape
                        )
                )
            },
            track = { state ->
                val trackColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.10f)
                val activeColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.25f)
                Canvas(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(barTrackHeight)
                ) {
                    // First a faint line is drawn across the full width. Then a darker line is
                    // drawn over it from the left edge to the fraction of the range the value has
                    // reached.
                    val ctrY = size.height / 2f
                    drawLine(
                        color = trackColor,
                        start = androidx.compose.ui.geometry.Offset(0f, ctrY),
                        end = androidx.compose.ui.geometry.Offset(size.width, ctrY),
                        strokeWidth = barTrackHeight.toPx(),
                        cap = StrokeCap.Round
                    )
                    // For example, value 3 on 1..5 gives (3 − 1) / 4 = 0.5, so the active line
                    // covers half the width. Clamping keeps the line inside the canvas for any
                    // value outside the range.
                    val wActive = size.width * ((state.value - state.valueRange.start) / (state.valueRange.endInclusive - state.valueRange.start)).coerceIn(0f, 1f)
                    drawLine(
                        color = activeColor,
                        start = androidx.compose.ui.geometry.Offset(0f, ctrY),
                        end = androidx.compose.ui.geometry.Offset(wActive, ctrY),
                        strokeWidth = barTrackHeight.toPx(),
                        cap = StrokeCap.Round
                    )
                }
            }
        )
        // The "5" matches valueRange.endInclusive, just as the leading "1" matches the start.
        Text("5", fontSize = LimitValueFontSize)
    }
}
