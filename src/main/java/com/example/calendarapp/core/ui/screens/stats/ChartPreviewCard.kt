/*
 * Draws a placeholder chart from the fixed previewShape heights inside ChartCardFrame, as bars, as
 * a line, or split with bars first and a line after.
 */
package com.example.calendarapp.core.ui.screens.stats

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.dp
import com.example.calendarapp.core.ui.theme.AppChromeTheme

/**
 * Each value is a fraction of the canvas height.
 */
private val previewShape = listOf(0.3f, 0.55f, 0.4f, 0.7f, 0.5f, 0.85f)

/** A chart-shaped placeholder in [style], with no data of the calendar. */
@Composable
internal fun ChartPreviewCard(title: String, subtitle: String, style: ChartPreviewStyle, showPremiumOverlay: Boolean) {
    val shade = AppChromeTheme.colors.secondaryText.copy(alpha = 0.5f)
    ChartCardFrame(title, subtitle, showPremiumOverlay) {
        Canvas(Modifier.fillMaxWidth().height(120.dp)) {
            val step = size.width / previewShape.size
            previewShape.forEachIndexed { i, f ->
                val top = size.height * (1f - f)
                // Split draws the first three values as bars and the rest as line segments.
                val asBars = style == ChartPreviewStyle.Bars || (style == ChartPreviewStyle.Split && i < previewShape.size / 2)
                if (asBars) {
                    drawRect(shade, Offset(i * step + step * 0.2f, top), Size(step * 0.6f, size.height - top))
                } else if (i > 0) {
                    val prev = Offset((i - 0.5f) * step, size.height * (1f - previewShape[i - 1]))
                    drawLine(shade, prev, Offset((i + 0.5f) * step, top), 3.dp.toPx())
                }
            }
        }
    }
}
