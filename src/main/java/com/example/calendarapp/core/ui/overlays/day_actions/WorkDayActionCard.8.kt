package com.example.calendarapp.core.ui.overlays.day_actions

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.calendarapp.core.models_calendar.work_logic.WorkScheduleCalculator.ShiftType
import com.example.calendarapp.core.ui.theme.AppChromeColors
import com.example.calendarapp.core.ui.theme.AppChromeTheme

/**
 * Highlights the option whose type equals selected. If selected matches no option, no segment is
 * filled, and an empty list draws an empty 42dp row.
 */
@Composable
private fun WorkShiftSegmentedButtons(
    options: List<WorkShiftOption>,
    selected: ShiftType,
    onSelect: (ShiftType) -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = AppChromeTheme.colors
    Row(
        modifier = modifier.height(42.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        options.forEachIndexed { index, option ->
            // The selected segment is filled with its option colour; the others stay on the surface colour.
            val isSelected = option.type == selected
            // An unparseable colorHex falls back to the surface colour, so a selected segment then
            // differs from the others only by text colour and weight.
            val base = parseWorkColor(option.colorHex, colors.surface)
            val background = if (isSelected) base else colors.surface
            // The label colour is derived from the fill so the text stays readable on any option
            // colour.
            val textColor = if (isSelected) workSegmentTextColor(base) else colors.primaryText
            val border = if (isSelected) base else colors.cardBorder
            // Corner shape depends on the segment's position relative to the last index.
            val shape = segmentedShape(index, options.lastIndex)
            // Every segment gets weight 1f, so all options share the row width equally whatever
            // their label length.
            Surface(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clickable { onSelect(option.type) },
                shape = shape,
                color = background,
                border = BorderStroke(1.dp, border)
            ) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = option.label,
                        modifier = Modifier.padding(horizontal = 4.dp),
                        color = textColor,
                        fontSize = 13.sp,
                        fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                        textAlign = TextAlign.Center,
                        maxLines = 1
                    )
                }
            }
        }
    }
}

/**
 * The value is shown as given and the buttons only report taps, so any limits on the count must be
 * applied by the caller.
 */
@Composable
private fun WorkCounterField(
    title: String,
    value: Int,
    onDecrease: () -> Unit,
    onIncrease: () -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = AppChromeTheme.colors
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = title,
            modifier = Modifier.fillMaxWidth(),
            color = colors.secondaryText,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            maxLines = 1
        )
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .height(36.dp),
            shape = RoundedCornerShape(8.dp),
            color = colors.surface,
            border = BorderStroke(1.dp, colors.cardBorder)
        ) {
            WorkCounterFieldContent(onDecrease, value, colors, onIncrease)
        }
    }
}

@Composable
private fun WorkCounterFieldContent(
    onDecrease: () -> Unit,
    value: Int,
    colors: AppChromeColors,
    onIncrease: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxSize(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weights sum to 1, so in a 200dp field each button takes 32dp and the value 136dp.
        CounterButton(text = "-", modifier = Modifier.weight(0.16f), onClick = onDecrease)
        Text(
            text = value.toString(),
            modifier = Modifier
                .weight(0.68f)
                .padding(horizontal = 4.dp),
            color = colors.primaryText,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
            fontWeight = FontWeight.Medium
        )
        CounterButton(text = "+", modifier = Modifier.weight(0.16f), onClick = onIncrease)
    }
}
