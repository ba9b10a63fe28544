/*
 * Renders a statistics card: ChartCard resolves the drawing mode, filters series by enabledSeries,
 * and stacks a legend, a mode toggle, ChartCanvas, x labels and the values of the tapped column,
 * or a bar list for ranking cards. ChartCanvas maps values to pixels through axisScale, whose
 * range always holds zero, so bars grow from a zero baseline. Legend taps reach the card only when
 * the caller passes the reported set back as enabledSeries, and the same holds for mode taps while
 * an overrideMode is given. ChartCardFrame wraps both charts and previews and can lay the premium
 * lock over them.
 */
package com.example.calendarapp.core.ui.screens.stats

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.calendarapp.core.ui.theme.AppChromeTheme
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * One chart card: the model's series drawn as bars or a line (the saved [overrideMode] wins over
 * the card's own), a legend that turns series on and off, and the values of a tapped column.
 * Ranking cards list their items instead.
 */
@Composable
internal fun ChartCard(
    model: ChartCardModel,
    showPremiumOverlay: Boolean,
    overrideMode: ChartVisualMode? = null,
    enabledSeries: Set<String>? = null,
    onVisualModeChange: ((ChartVisualMode) -> Unit)? = null,
    onEnabledSeriesChange: ((Set<String>) -> Unit)? = null,
) {
    val colors = AppChromeTheme.colors
    // Keyed by the chart kind, so a new kind resets the local choice: Line kinds start as Line,
    // all others as Bars.
    var localMode by remember(model.kind) {
        mutableStateOf(if (model.kind == ChartKind.Line) ChartVisualMode.Line else ChartVisualMode.Bars)
    }
    // Precedence: forceBarsOnly gives Bars, then a non-null overrideMode, then localMode.
    val mode = if (model.forceBarsOnly) ChartVisualMode.Bars else overrideMode ?: localMode
    // A null enabledSeries shows every series; a non-null set shows only the names it holds, so an
    // empty set shows none.
    val shown = model.series.filter { enabledSeries == null || it.name in enabledSeries }
    // Keyed by the model, so a new model clears the tapped column.
    var selected by remember(model) { mutableStateOf<List<SelectedChartValue>>(emptyList()) }
    ChartCardFrame(model.title, model.subtitle, showPremiumOverlay) {
        if (model.kind == ChartKind.Ranking) {
            // The largest ranking value fills the whole track. Top is at least 1, so the division
            // below never has a zero divisor, and an empty ranking uses 1. For values 10 and 4,
            // the bars fill 1.0 and 0.4 of the track.
            val top = model.ranking.maxOfOrNull { it.value }?.coerceAtLeast(1) ?: 1
            model.ranking.forEach { item ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(item.label, color = colors.primaryText, modifier = Modifier.weight(1f))
                    Box(Modifier.weight(1f).height(8.dp)) {
                        Box(Modifier.fillMaxWidth(item.value.toFloat() / top).height(8.dp).background(colors.accent))
                    }
                    Text("${item.value}", color = colors.primaryText, modifier = Modifier.padding(start = 6.dp))
                }
            }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The legend walks model.series, not shown, so a hidden series stays listed,
                // dimmed to 0.4 alpha.
                model.series.forEach { s ->
                    val on = s in shown
                    Row(
                        Modifier.alpha(if (on) 1f else 0.4f).clickable(enabled = onEnabledSeriesChange != null && model.series.size > 1) {
                            // With no saved set, all names count as enabled. For series A and B
                            // and a null set, tapping A reports {B}; tapping A again then reports
                            // {A, B}.
                            val names = enabledSeries ?: model.series.map { it.name }.toSet()
                            onEnabledSeriesChange?.invoke(if (on) names - s.name else names + s.name)
                        }.padding(end = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(Modifier.size(8.dp).background(s.color, CircleShape))
                        Text(" ${s.name}", color = colors.secondaryText, fontSize = 12.sp)
                    }
                }
                Box(Modifier.weight(1f))
                if (!model.forceBarsOnly) {
                    // Flips the mode now shown, which may come from overrideMode, stores it in
                    // localMode and reports it. Since overrideMode wins, the view changes under an
                    // override only when the caller passes the new value back. The button label
                    // names the mode now shown.
                    TextButton(onClick = {
                        localMode = if (mode == ChartVisualMode.Bars) ChartVisualMode.Line else ChartVisualMode.Bars
                        onVisualModeChange?.invoke(localMode)
                    }) { Text(if (mode == ChartVisualMode.Bars) "Столбцы" else "Линия") }
                }
            }
            val points = shown.maxOfOrNull { it.values.size } ?: 0
            // A tap on the chart or on its labels selects that column.
            Column(
                Modifier.pointerInput(shown) {
                    // The pointerInput key is shown, so the detector restarts with the current
                    // series and column count.
                    detectTapGestures { tap ->
                        if (points == 0) return@detectTapGestures
                        // The tap's share of the width picks the column. For width 300, 12 points
                        // and a tap at x 130, the result is 130 / 300 * 12 = 5.2, so column 5;
                        // coerceIn keeps edge taps within 0 to points - 1.
                        val i = (tap.x / size.width * points).toInt().coerceIn(0, points - 1)
                        // Adds one entry for each shown series that has a value at that column,
                        // tagged with its index within shown.
                        selected = shown.mapIndexedNotNull { si, s ->
                            s.values.getOrNull(i)?.let { SelectedChartValue(i, si, s.name, it) }
                        }
                    }
                }
            ) {
                ChartCanvas(shown, mode, model.highlightZeroLine)
                // Each label gets an equal share of the width, as each canvas column does, so
                // label k sits under column k when the label count equals points.
                model.xLabels?.let { labels ->
                    Row(Modifier.fillMaxWidth()) {
                        labels.forEach {
                            Text(it, color = colors.secondaryText, fontSize = 9.sp, textAlign = TextAlign.Center, maxLines = 1, modifier = Modifier.weight(1f))
                        }
                    }
                }
            }
            // Uses the tapped column's x label, or its 1-based number when there are no labels or
            // too few.
            selected.firstOrNull()?.let { first ->
                val label = model.xLabels?.getOrNull(first.monthIndex) ?: "${first.monthIndex + 1}"
                Text(
                    "$label — " + selected.joinToString { "${it.label}: ${formatChartValue(it.value)}" },
                    color = colors.primaryText, style = MaterialTheme.typography.bodySmall
                )
            }
        }
        model.note?.let { Text(it, color = colors.secondaryText, style = MaterialTheme.typography.bodySmall) }
    }
}

/** Bars side by side per column, or one line per series, over grid lines at the axis ticks. */
@Composable
private fun ChartCanvas(series: List<ChartSeries>, mode: ChartVisualMode, highlightZeroLine: Boolean) {
    val grid = AppChromeTheme.colors.divider
    val zero = AppChromeTheme.colors.secondaryText
    Canvas(Modifier.fillMaxWidth().height(160.dp).padding(vertical = 6.dp)) {
        val points = series.maxOfOrNull { it.values.size } ?: 0
        // A single scale over every passed series keeps them all on the same axis.
        val scale = axisScale(series.flatMap { it.values })
        // Maps a value to pixels, with scale.min at the bottom and scale.max at the top: for 0..10
        // on a 160 px canvas, 5 lands at 80. axisScale keeps max above min, so the divisor is
        // never zero.
        fun y(v: Float) = size.height * (1f - (v - scale.min) / (scale.max - scale.min))
        scale.ticks.forEach { drawLine(grid, Offset(0f, y(it)), Offset(size.width, y(it)), 1f) }
        if (highlightZeroLine) drawLine(zero, Offset(0f, y(0f)), Offset(size.width, y(0f)), 2.dp.toPx())
        // Grid and zero line are drawn before this return, so an empty chart still shows its axis.
        if (points == 0) return@Canvas
        val groupW = size.width / points
        if (mode == ChartVisualMode.Bars) {
            // Each column gives 80% of its width to the series and leaves 10% on each side. For
            // groupW 30 and two series, barW is 12, so series 1 at column 0 starts at 3 + 12 = 15
            // and is 10.8 wide.
            val barW = groupW * 0.8f / series.size
            series.forEachIndexed { si, s ->
                s.values.forEachIndexed { i, v ->
                    val left = i * groupW + groupW * 0.1f + si * barW
                    // Each bar spans from the zero line to its value, with its top at the higher
                    // of the two, so negative values hang below zero.
                    drawRect(s.color, Offset(left, min(y(v), y(0f))), Size(barW * 0.9f, abs(y(v) - y(0f))))
                }
            }
        } else {
            series.forEach { s ->
                val path = Path()
                s.values.forEachIndexed { i, v ->
                    val p = Offset((i + 0.5f) * groupW, y(v))
                    // Points sit at column centres; the first starts the path, the rest extend it,
                    // and each gets a dot.
                    if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y)
                    drawCircle(s.color, 3.dp.toPx(), p)
                }
                drawPath(path, s.color, style = Stroke(2.dp.toPx()))
            }
        }
    }
}

/** The range from the lowest to the highest value, always holding zero, with five even ticks. */
internal fun axisScale(values: List<Float>): AxisScale {
    // lo never exceeds 0 and hi is never below 0, so the range always holds zero. They are equal
    // only when all values are zero or there are none, and then the range becomes 0..1. Values -2
    // and 6 give ticks -2, 0, 2, 4, 6; values 3 and 5 give 0, 1.25, 2.5, 3.75, 5.
    val lo = min(0f, values.minOrNull() ?: 0f)
    val hi = max(0f, values.maxOrNull() ?: 0f).let { if (it == lo) lo + 1f else it }
    return AxisScale(lo, hi, (0..4).map { lo + (hi - lo) * it / 4f })
}

/**
 * Whole values print without decimals, others with one decimal in the default locale: 3.0 gives 3,
 * and 2.46 gives 2.5.
 */
private fun formatChartValue(v: Float): String = if (v % 1f == 0f) v.toLong().toString() else "%.1f".format(v)

/** The card around a chart or its preview; [showPremiumOverlay] covers it with the Premium lock. */
@Composable
internal fun ChartCardFrame(title: String, subtitle: String, showPremiumOverlay: Boolean, content: @Composable ColumnScope.() -> Unit) {
    val colors = AppChromeTheme.colors
    Card(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
        colors = CardDefaults.cardColors(containerColor = colors.surfaceVariant),
    ) {
        Box {
            Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(title, color = colors.primaryText, style = MaterialTheme.typography.titleMedium)
                if (subtitle.isNotEmpty()) Text(subtitle, color = colors.secondaryText, style = MaterialTheme.typography.bodySmall)
                content()
            }
            // The content is still composed underneath; this layer covers it at 80% opacity.
            if (showPremiumOverlay) {
                Column(
                    Modifier.matchParentSize().background(colors.surfaceVariant.copy(alpha = 0.8f)),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(Icons.Filled.Lock, contentDescription = null, tint = colors.iconTint)
                    Text("Графики доступны в Premium", color = colors.primaryText)
                }
            }
        }
    }
}
