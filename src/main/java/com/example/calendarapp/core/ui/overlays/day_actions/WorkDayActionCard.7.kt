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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.calendarapp.core.ui.theme.AppChromeTheme

@Composable
private fun WorkPartSelector(
    enabled: Boolean,
    modifier: Modifier,
    segments: List<String>,
    selectedSegment: Int,
    partKind: WorkPartKind,
    customPartOptions: List<WorkCustomPartOption>,
    onSelectSegment: (Int) -> Unit
) {
    // Disabled means nothing is drawn at all, not a greyed-out selector.
    if (!enabled) return
    when (partKind) {
        // DAY and NIGHT render identically. Only CUSTOM reads customPartOptions, and there
        // selectedSegment is compared with option.index.
        WorkPartKind.DAY -> SegmentedButtons(
            modifier = modifier,
            segments = segments,
            selectedIndex = selectedSegment,
            onSelect = onSelectSegment,
            useColors = true
        )

        WorkPartKind.NIGHT -> SegmentedButtons(
            modifier = modifier,
            segments = segments,
            selectedIndex = selectedSegment,
            onSelect = onSelectSegment,
            useColors = true
        )

        WorkPartKind.CUSTOM -> WorkCustomPartSegmentedButtons(
            modifier = modifier,
            options = customPartOptions,
            selectedIndex = selectedSegment,
            onSelect = onSelectSegment
        )


    }
}

@Composable
private fun WorkCustomPartSegmentedButtons(
    options: List<WorkCustomPartOption>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // With no options, no row height is reserved.
    if (options.isEmpty()) return

    // More than four options are split into two rows.
    val rows = if (options.size <= 4) {
        listOf(options)
    } else {
        // Chunk size rounds up, so the first row takes any extra: 5 options give rows of 3 and 2,
        // and 6 give 3 and 3.
        options.chunked((options.size + 1) / 2)
    }
    val rowHeight = 42.dp
    // Fixed height per row: one row is 42dp and two rows are 84dp.
    Column(modifier = modifier.height(rowHeight * rows.size)) {
        rows.forEachIndexed { rowIndex, rowOptions ->
            Row(modifier = Modifier.fillMaxWidth().height(rowHeight)) {
                rowOptions.forEachIndexed { colIndex, option ->
                    val selected = option.index == selectedIndex
                    val optionColor = parseWorkColor(option.colorHex, AppChromeTheme.colors.surface)
                    // The shape is given the row and column position plus the row and column
                    // counts, so corners depend on where a cell sits in the grid.
                    val shape = customSegmentShape(rowIndex, rows.size, colIndex, rowOptions.lastIndex)
                    Surface(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .clickable { onSelect(option.index) },
                        shape = shape,
                        color = if (selected) optionColor else AppChromeTheme.colors.surface,
                        border = BorderStroke(1.dp, if (selected) optionColor else AppChromeTheme.colors.cardBorder)
                    ) {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = option.label,
                                color = if (selected) workSegmentTextColor(optionColor) else AppChromeTheme.colors.primaryText,
                                fontSize = 12.sp,
                                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                                textAlign = TextAlign.Center,
                                maxLines = 1,
                                modifier = Modifier.padding(horizontal = 3.dp)
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun WorkMetaRow(
    dateText: String,
    shiftText: String,
    noteText: String,
    shiftColor: Color?
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            text = dateText,
            fontSize = 12.sp,
            color = AppChromeTheme.colors.primaryText,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Text(
            text = shiftText,
            fontSize = 12.sp,
            color = AppChromeTheme.colors.primaryText,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // The note may wrap to two lines, while the date and shift are clipped to one.
        Text(
            text = noteText,
            color = AppChromeTheme.colors.secondaryText,
            fontSize = 11.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable
private fun SegmentedButtons(
    modifier: Modifier,
    segments: List<String>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    useColors: Boolean
) {
    Row(modifier = modifier.height(42.dp)) {
        segments.forEachIndexed { index, label ->
            val isSelected = index == selectedIndex
            // With colors on, text contrast follows the segment's own color. Without them, the
            // theme background is drawn on the accent fill.
            val foreground = if (isSelected) {
                if (!useColors) AppChromeTheme.colors.background else workSegmentTextColor(getSegmentColor(index))
            } else {
                AppChromeTheme.colors.primaryText
            }
            val background = if (isSelected) {
                if (useColors) getSegmentColor(index) else AppChromeTheme.colors.accent
            } else {
                AppChromeTheme.colors.surface
            }
            // A lone segment matches 0 first, so only its start corners are rounded.
            val shape = when (index) {
                0 -> RoundedCornerShape(topStart = 18.dp, bottomStart = 18.dp)
                segments.lastIndex -> RoundedCornerShape(topEnd = 18.dp, bottomEnd = 18.dp)
                else -> RoundedCornerShape(0.dp)
            }
            Surface(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clickable { onSelect(index) },
                shape = shape,
                color = if (isSelected) background else AppChromeTheme.colors.surface,
                border = BorderStroke(1.dp, AppChromeTheme.colors.cardBorder)
            ) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = label,
                        color = foreground,
                        fontSize = 12.sp,
                        fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(vertical = 8.dp, horizontal = 3.dp)
                    )
                }
            }
        }
    }
}

/**
 * Weighted luma with the standard 0.299/0.587/0.114 weights over 0..1 channels; alpha is ignored.
 * Pure yellow gives 0.886, above 0.72, so it gets dark text. Pure red gives 0.299, so it gets
 * white.
 */
private fun workSegmentTextColor(background: Color): Color {
    val luminance = (0.299f * background.red) + (0.587f * background.green) + (0.114f * background.blue)
    return if (luminance > 0.72f) Color(0xFF0F172A) else Color.White
}

@Composable
private fun WorkDurationRow(endDate: String, extraDays: Int, modifier: Modifier = Modifier) {
    // Hidden unless there is an end date and at least one extra day; zero or negative counts show
    // nothing.
    if (endDate.isBlank() || extraDays <= 0) return
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            text = "แผนเวรแบบข้ามวัน",
            fontSize = 12.sp,
            color = AppChromeTheme.colors.primaryText,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Text(
            text = "${relativeDayLabel(endDate)} - $extraDays",
            fontSize = 10.sp,
            color = AppChromeTheme.colors.secondaryText,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
