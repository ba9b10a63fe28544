package com.example.calendarapp.core.ui.overlays.day_actions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.ui.theme.AppChromeTheme
import java.time.LocalDate

// Top-level helpers of the day action card: the counter row, the segment shapes,
// the work colour and text colour helpers, the field colours, and the small
// state setters and readers used by the card and its dialogs.

@Composable
private fun workCounterRow(
    count: Int,
    colors: com.example.calendarapp.core.ui.theme.AppChromeColors,
    onMinus: () -> Unit,
    onPlus: () -> Unit
) {
    // SpaceBetween pins minus to the start and plus to the end, leaving the count between them.
    Row(
        modifier = Modifier.fillMaxSize().padding(horizontal = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onMinus, modifier = Modifier.size(30.dp)) {
            Icon(Icons.Filled.Remove, "Минус", Modifier.size(17.dp), tint = colors.primaryText)
        }

        // The count is shown as given; this row applies no lower or upper bound, so onMinus and
        // onPlus must keep it in range.
        Text(
            text = count.toString(),
            color = colors.primaryText,
            fontSize = 16.sp,
            modifier = Modifier.padding(horizontal = 4.dp)
        )

        IconButton(onClick = onPlus, modifier = Modifier.size(30.dp)) {
            Icon(Icons.Filled.Add, "Плюс", Modifier.size(17.dp), tint = colors.primaryText)
        }
    }
}

/**
 * Only the outer ends of a horizontal strip are rounded and middle segments stay square. The 0
 * branch is checked first, so when lastIndex is 0 only the start corners are rounded.
 */
private fun segmentedShape(index: Int, lastIndex: Int): RoundedCornerShape {
    val radius = 8.dp
    return when (index) {
        0 -> RoundedCornerShape(
            topStart = radius,
            topEnd = 0.dp,
            bottomStart = radius,
            bottomEnd = 0.dp
        )
        lastIndex -> RoundedCornerShape(
            topStart = 0.dp,
            topEnd = radius,
            bottomStart = 0.dp,
            bottomEnd = radius
        )
        else -> RoundedCornerShape(0.dp)
    }
}

/**
 * Only the four outer corners of the whole grid get rounded. With 2 rows and lastColumnIndex 2,
 * cell (0,0) rounds topStart, (0,2) topEnd, (1,0) bottomStart and (1,2) bottomEnd. A 1x1 grid
 * rounds all four corners.
 */
private fun customSegmentShape(
    rowIndex: Int,
    rowCount: Int,
    columnIndex: Int,
    lastColumnIndex: Int
): RoundedCornerShape {
    val radius = 8.dp
    return RoundedCornerShape(
        topStart = if (rowIndex == 0 && columnIndex == 0) radius else 0.dp,
        topEnd = if (rowIndex == 0 && columnIndex == lastColumnIndex) radius else 0.dp,
        bottomStart = if (rowIndex == rowCount - 1 && columnIndex == 0) radius else 0.dp,
        bottomEnd = if (rowIndex == rowCount - 1 && columnIndex == lastColumnIndex) radius else 0.dp
    )
}

private fun parseWorkColor(hex: String, fallback: Color): Color {
    // android.graphics.Color.parseColor throws on a malformed or empty string. runCatching turns
    // that into the fallback, so a bad stored hex never crashes the card.
    return runCatching { Color(android.graphics.Color.parseColor(hex)) }.getOrDefault(fallback)
}

private fun workSegmentTextColor(background: Color): Color {
    // Backgrounds with luminance under 0.45 get white text, lighter ones get dark grey. For
    // example, black (luminance 0) gets white and white (luminance 1) gets grey.
    return if (background.luminance() < 0.45f) Color.White else Color(0xFF303030)
}

/**
 * Text, container and label colours follow the theme, but the border greys are fixed whatever the
 * theme.
 */
@Composable
private fun workFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = AppChromeTheme.colors.primaryText,
    unfocusedTextColor = AppChromeTheme.colors.primaryText,
    focusedContainerColor = AppChromeTheme.colors.surface,
    unfocusedContainerColor = AppChromeTheme.colors.surface,
    cursorColor = AppChromeTheme.colors.primaryText,
    focusedBorderColor = Color(0xFF6E6E6E),
    unfocusedBorderColor = Color(0xFFB4B4B4),
    focusedLabelColor = AppChromeTheme.colors.secondaryText,
    unfocusedLabelColor = AppChromeTheme.colors.secondaryText
)

// State readers and writers used by the card and its dialogs.
private fun calendarDataOf(dataState: State<CalendarDataStorage.CalendarDataMap>): CalendarDataStorage.CalendarDataMap = dataState.value

internal fun setDateState(state: MutableState<LocalDate>, value: LocalDate) { state.value = value }

internal fun setDatesState(state: MutableState<List<LocalDate>>, value: List<LocalDate>) { state.value = value }

private fun setVacationDateState(state: MutableState<LocalDate?>, value: LocalDate?) { state.value = value }

private fun setVacationTextState(state: MutableState<String>, value: String) { state.value = value }

private fun setShiftTypeState(
    state: MutableState<com.example.calendarapp.core.models_calendar.work_logic.WorkScheduleCalculator.ShiftType>,
    value: com.example.calendarapp.core.models_calendar.work_logic.WorkScheduleCalculator.ShiftType
) { state.value = value }

private fun setStringState(state: MutableState<String>, value: String) { state.value = value }

private fun setIntegerState(state: MutableState<Int>, value: Int) { state.value = value }

private fun setRebuildModeState(
    state: MutableState<WorkScheduleRebuildMode>,
    value: WorkScheduleRebuildMode
) { state.value = value }
