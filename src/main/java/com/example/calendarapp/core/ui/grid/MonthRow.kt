package com.example.calendarapp.core.ui.grid

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.calendarapp.core.models_calendar.BaseCalendar
import com.example.calendarapp.core.ui.theme.AppChromeTheme
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale

/**
 * One month of the year grid: its name, then Monday-to-Sunday weeks of day tiles.
 */
@Composable
fun MonthRow(
    month: YearMonth,
    entranceState: GridEntranceState,
    calendar: BaseCalendar,
    fastData: CalendarGridFastData,
    calendarSwitchSequenceKey: Int,
    calendarSwitchDirection: Int,
    onDayClick: (LocalDate) -> Unit,
    onDayLongClick: (LocalDate) -> Unit
) {
    val weeks = remember(month) { monthAsWeeks(month.year, month.monthValue) }
    val title = remember(month) {
        month.month.getDisplayName(TextStyle.FULL_STANDALONE, Locale("ru")).replaceFirstChar { it.uppercase() }
    }
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp)) {
        Text(
            text = title,
            color = AppChromeTheme.colors.primaryText,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 4.dp, top = 6.dp, bottom = 4.dp)
        )
        weeks.forEachIndexed { row, week ->
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                week.forEachIndexed { column, date ->
                    val entranceDelay = gridEntranceDelayMs(entranceState.variant, row, column)
                    DayTile(
                        date = date,
                        style = rememberDayStyle(date, month, entranceState, calendar, fastData),
                        hasNote = date != null && date.toString() in fastData.indicators.noteDateKeys,
                        hasReminder = date != null && date in fastData.indicators.reminderDates,
                        onClick = onDayClick,
                        onLongClick = onDayLongClick,
                        entranceSequenceKey = entranceState.entranceSequenceKey,
                        entranceDelayMs = entranceDelay,
                        shouldAnimateEntrance = entranceState.isInitialEntranceActive,
                        centerPulseDelayMs = if (date == entranceState.today) entranceDelay + 240 else null,
                        switchSequenceKey = calendarSwitchSequenceKey,
                        switchDelayMs = 25 * if (calendarSwitchDirection >= 0) column else 6 - column,
                        modifier = Modifier.weight(1f).aspectRatio(1f).padding(vertical = 1.5.dp)
                    )
                }
            }
        }
    }
}

/**
 * Delay before a tile's entrance: it sweeps across the columns in the variant's direction, rows a
 * little later each.
 */
internal fun gridEntranceDelayMs(variant: GridEntranceVariant, row: Int, column: Int): Int = when (variant) {
    GridEntranceVariant.LEFT_TO_RIGHT -> column * 40 + row * 15
    GridEntranceVariant.RIGHT_TO_LEFT -> (6 - column) * 40 + row * 15
    GridEntranceVariant.DIAGONAL -> (row + column) * 30
}

// The prebuilt data answers at once; without it the full resolver runs off the main thread.
@Composable
private fun rememberDayStyle(
    date: LocalDate?,
    month: YearMonth,
    entranceState: GridEntranceState,
    calendar: BaseCalendar,
    fastData: CalendarGridFastData
): DayStyle {
    val fast = resolveDayStyleFast(date, month, entranceState.today, entranceState.currentMonth, calendar, fastData)
    if (fast != null) return fast
    val context = LocalContext.current
    return produceState(DayStyle(AppChromeTheme.colors.surface, AppChromeTheme.colors.primaryText), date, month, calendar) {
        value = resolveDayStyle(context, date, month, entranceState.today, entranceState.currentMonth, calendar, month.year)
    }.value
}
