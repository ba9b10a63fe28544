/*
 * Renders one year as a vertically scrolling list of twelve month rows that all share one set of
 * precomputed day data. When the year or target month changes, the list is kept transparent behind
 * a spinner while a launched effect waits for the target month to be laid out, scrolls it to the
 * middle of the viewport, and then reveals the list and opens a timed entrance-animation window.
 * Horizontal drags are summed and, on release, turned into the swipe-left or swipe-right callback.
 * Schedules are read from preferences but reach the grid data only when the calendar is a
 * ScheduleCalendar.
 */
package com.example.calendarapp.core.ui.grid

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.data.SchedulesPrefs
import com.example.calendarapp.core.models_calendar.BaseCalendar
import com.example.calendarapp.core.models_calendar.ScheduleCalendar
import com.example.calendarapp.core.ui.screens.schedules.UserScheduleDraft

import java.time.LocalDate
import java.time.YearMonth

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

import kotlin.random.Random

/**
 * How long, in milliseconds, the initial entrance flag stays true after the list is revealed.
 */
private const val INITIAL_GRID_ENTRANCE_WINDOW_MS = 1400L
@Composable
fun YearGrid(
    year: Int,
    focusMonth: YearMonth? = null,
    calendar: BaseCalendar,
    calendarData: CalendarDataStorage.CalendarDataMap,
    notes: List<CalendarDataStorage.Note>,
    birthdays: Set<LocalDate>,
    holidays: Set<LocalDate>,
    onDayClick: (LocalDate) -> Unit,
    onDayLongClick: (LocalDate) -> Unit,
    calendarSwitchSequenceKey: Int = 0,
    calendarSwitchDirection: Int = 1,
    onSwipeLeft: () -> Unit = {},
    onSwipeRight: () -> Unit = {}
) {
    // Always January to December of year, so list index i is month i + 1, which targetMonthIndex
    // relies on.
    val months = (1..12).map { month -> YearMonth.of(year, month) }
    val today = LocalDate.now()
    val context = LocalContext.current
    // Starts as an empty list until the flow emits, so fastData is first built without schedules
    // and is rebuilt once they arrive, because its key changes.
    val schedules by SchedulesPrefs.schedulesFlow(context).collectAsState(initial = emptyList())
    val schedulesForGrid: List<UserScheduleDraft> =
        if (calendar is ScheduleCalendar) schedules else emptyList()
    // Rebuilt only when the year, the calendar, or a hash of this calendar's data entry, the
    // schedules, or the combined notes, birthdays and holidays changes; a calendar with no entry
    // contributes 0.
    val fastData = remember(
        year,
        calendar,
        calendarData.calendars[calendar.id]?.hashCode() ?: 0,
        schedulesForGrid.hashCode(),
        (notes.hashCode() * 31 + birthdays.hashCode()) * 31 + holidays.hashCode()
    ) {
        buildCalendarGridFastData(
            calendar = calendar,
            calendarData = calendarData,
            displayYear = year,
            schedules = schedulesForGrid,
            notes = notes,
            birthdays = birthdays,
            holidays = holidays
        )
    }
    // With no focusMonth, in the current year in March this gives 2, and in any other year it
    // gives 0 (January); a given focusMonth uses its month number whatever its year.
    val targetMonthIndex = (focusMonth ?: if (year == today.year) YearMonth.from(today) else YearMonth.of(year, 1)).monthValue - 1
    val targetMonth = focusMonth ?: if (year == today.year) YearMonth.from(today) else YearMonth.of(year, 1)
    // key gives a fresh list state whenever year or targetMonth changes, so the initial index
    // applies again.
    val gridState = key(year, targetMonth) { rememberLazyListState(initialFirstVisibleItemIndex = targetMonthIndex) }
    var initialLoadComplete by remember(year, targetMonth) { mutableStateOf(false) }
    // Bumped after each hidden scroll completes and passed to the rows as the entrance sequence
    // key so they can restart their entrance.
    var gridSwitchSequenceKey by remember { mutableIntStateOf(0) }
    var initialGridEntranceActive by remember { mutableStateOf(false) }
    // One random entrance variant is chosen per year and kept across recompositions.
    val entranceVariant = remember(year) { GridEntranceVariant.entries[Random.nextInt(GridEntranceVariant.entries.size)] }
    val visualState = GridEntranceState(
        today = today,
        currentMonth = YearMonth.from(today),
        entranceSequenceKey = gridSwitchSequenceKey,
        variant = entranceVariant,
        isInitialEntranceActive = initialGridEntranceActive
    )
    // Horizontal drag distance in pixels since the drag began; it is reset on end or cancel.
    var swipeOffset by remember { mutableStateOf(0f) }

    // Keyed on year and targetMonth, so a new year or target month restarts the hidden-load
    // sequence. The grid stays invisible until it has been scrolled into place, so the user never
    // sees the jump from the top of the list.
    LaunchedEffect(year, targetMonth) {
        initialLoadComplete = false
        // Suspends until a layout pass includes the target month among the visible items, then
        // pairs that item with the viewport height.
        val metadata = snapshotFlow { gridState.layoutInfo }
            .map { layoutInfo ->
                val targetItem = layoutInfo.visibleItemsInfo.firstOrNull { it.index == targetMonthIndex }
                targetItem to (layoutInfo.viewportEndOffset - layoutInfo.viewportStartOffset)
            }
            .first { it.first != null }
        val targetItem = metadata.first!!
        val viewportHeight = metadata.second
        // Center the focused month vertically in the viewport
        val centerOffset = -((viewportHeight / 2) - (targetItem.size / 2))
        gridState.scrollToItem(index = targetMonthIndex, scrollOffset = centerOffset)
        // The entrance flag and sequence key are set before the reveal, so rows start their
        // entrance as they become visible.
        initialGridEntranceActive = true
        gridSwitchSequenceKey += 1
        // Gives the scrolled layout a short moment to draw before alpha flips to 1.
        delay(32L)
        initialLoadComplete = true
        delay(INITIAL_GRID_ENTRANCE_WINDOW_MS)
        // Turns the flag off after the window, so later recompositions don't treat rows as still
        // entering.
        initialGridEntranceActive = false
    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { alpha = if (initialLoadComplete) 1f else 0f }
                .pointerInput(onSwipeLeft, onSwipeRight) {
                    detectHorizontalDragGestures(
                        onDragEnd = {
                            if (swipeOffset <= -120f) {
                                onSwipeLeft()
                            } else if (swipeOffset >= 120f) {
                                onSwipeRight()
                            }
                            swipeOffset = 0f
                        },
                        onDragCancel = {
                            swipeOffset = 0f
                        },
                        onHorizontalDrag = { change, dragAmount ->
                            swipeOffset += dragAmount
                            change.consume()
                        }
                    )
                },
            state = gridState,
            contentPadding = PaddingValues(top = 3.dp, bottom = 260.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp)
        ) {
            // Every row receives the same entrance state and fastData.
            items(months.size) { index ->
                MonthRow(
                    month = months[index],
                    entranceState = visualState,
                    calendar = calendar,
                    fastData = fastData,
                    calendarSwitchSequenceKey = calendarSwitchSequenceKey,
                    calendarSwitchDirection = calendarSwitchDirection,
                    onDayClick = onDayClick,
                    onDayLongClick = onDayLongClick
                )
            }
        }

        // The spinner sits over the transparent list until the reveal.
        if (!initialLoadComplete) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(
                    color = Color.Gray
                )
            }
        }
    }
}
