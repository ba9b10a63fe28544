/*
 * Shows one schedule read-only: tab titles built from its type and period, a tab row when there is
 * more than one tab, and the table card for the chosen tab, plus an edit and delete menu. The tab
 * index is passed as the day index with no date, so Month tabs map to cards by position and no
 * completion marks appear. Today's tab is found through scheduleDayIndexForDate with no first week
 * start. The tab state is rebuilt whenever a different schedule object arrives. Delete goes
 * through a confirmation dialog before onDelete is called.
 */
package com.example.calendarapp.core.ui.screens.schedules

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.LocalTime

import com.example.calendarapp.core.ui.bars.AppTopBar
import com.example.calendarapp.core.ui.components.AppConfirmationDialog
import com.example.calendarapp.core.ui.components.AppDialogTone
import com.example.calendarapp.core.ui.theme.AppChromeTheme

/**
 * The list starts on Monday to match dayOfWeek.value - 1, which is used for weekday indices, so
 * index 0 is Monday.
 */
internal val weekdayShortNames = listOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс")

/**
 * Tab titles of a schedule: every day of its weeks for lessons, the weekdays for a custom week, the
 * cards for a custom month and a single tab for a custom day.
 */
internal fun scheduleTabTitles(schedule: UserScheduleDraft): List<String> = when {
    // For a school schedule, weekCount clamped to 1..4 gives weeks*7 tabs, in line with dayIndex =
    // week*7 + weekday. With two weeks, index 9 becomes week 9/7+1 = 2 with the third short name
    // (9%7 = 2).
    schedule.type != ScheduleType.Custom -> {
        val weeks = schedule.weekCount.coerceIn(1, 4)
        List(weeks * 7) { index ->
            val day = weekdayShortNames[index % 7]
            if (weeks > 1) "${index / 7 + 1} · $day" else day
        }
    }
    // One tab per weekday, and the tab index equals the weekday that the Week branch of
    // scheduleRowsForDay reads.
    schedule.customPeriod == CustomSchedulePeriod.Week -> weekdayShortNames
    // One tab per card in list order, so the tab index is the card index that scheduleRowsForDay
    // picks when there is no date. Blank dates show a dash, and a blank LastDay offset is shown as
    // 0.
    schedule.customPeriod == CustomSchedulePeriod.Month -> schedule.customMonthCards.map { card ->
        when (card.rule) {
            CustomMonthRule.Dates -> card.datesText.ifBlank { "—" }
            CustomMonthRule.LastDay -> "Последний день −${card.offsetDays.ifBlank { "0" }}"
        }
    }
    else -> listOf("Каждый день")
}

/**
 * Read-only view of one schedule, opened at [initialTabIndex] when it names an existing tab.
 * Delete asks for confirmation first.
 */
@Composable
fun ScheduleViewScreen(
    schedule: UserScheduleDraft?,
    initialTabIndex: Int?,
    onBack: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit
) {
    val colors = AppChromeTheme.colors
    // A null schedule gives no tabs, which hides the tab row and leaves selectedTab at 0.
    val tabs = remember(schedule) { schedule?.let(::scheduleTabTitles).orEmpty() }
    // Taken once when the screen enters composition and not read again while it stays on screen.
    val today = remember { LocalDate.now() }
    // With no firstWeekStart, a school schedule of two or more weeks gives null, so no tab is
    // marked as today or chosen by default. A custom Day or Month schedule gives 0.
    val todayIndex = remember(schedule) {
        schedule?.let { scheduleDayIndexForDate(it, today, firstWeekStart = null) }
    }
    var selectedTab by remember(schedule) {
        // The passed index comes first, then today's tab, then 0, and any result outside the tabs
        // falls back to 0. For example, initialTabIndex 9 with 7 tabs opens tab 0, not today's
        // tab.
        mutableIntStateOf((initialTabIndex ?: todayIndex ?: 0).takeIf { it in tabs.indices } ?: 0)
    }
    var menuOpen by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }

    Scaffold(
        containerColor = colors.screenBackground,
        topBar = {
            AppTopBar(
                title = schedule?.title?.ifBlank { null } ?: "Расписание",
                onBack = onBack,
                rightActionIcon = Icons.Default.MoreVert,
                rightActionContentDescription = "Меню",
                onRightActionClick = { menuOpen = true },
                rightActionVisible = schedule != null,
                rightActionMenuContent = {
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        DropdownMenuItem(
                            text = { Text("Изменить") },
                            leadingIcon = { Icon(Icons.Default.Edit, contentDescription = null) },
                            onClick = {
                                menuOpen = false
                                onEdit()
                            }
                        )
                        DropdownMenuItem(
                            text = deleteErrorTextSecond,
                            leadingIcon = deleteErrorIconSecond,
                            onClick = {
                                menuOpen = false
                                confirmDelete = true
                            }
                        )
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
        ) {
            // A custom Day schedule has one tab, so no tab row is shown.
            if (tabs.size > 1) {
                ScrollableTabRow(
                    selectedTabIndex = selectedTab,
                    containerColor = colors.screenBackground,
                    contentColor = colors.primaryText,
                    edgePadding = 8.dp
                ) {
                    tabs.forEachIndexed { index, title ->
                        Tab(
                            selected = index == selectedTab,
                            onClick = { selectedTab = index },
                            text = { Text(title) }
                        )
                    }
                }
            }
            LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // This builds the rows once only to choose between the empty item and the card;
                // the card builds them again inside its own remember.
                if (schedule == null || scheduleRowsForDay(schedule, selectedTab, null).isEmpty()) {
                    item(content = emptyScheduleItem)
                } else {
                    item {
                        // Month tab indices are card positions, and scheduleDayIndexForDate
                        // returns 0 for Month, so the today highlight is turned off there. A
                        // custom Day schedule also gets 0, which matches its only tab.
                        ScheduleDayTableCard(
                            schedule = schedule,
                            dayIndex = selectedTab,
                            isTodayColumn = selectedTab == todayIndex &&
                                schedule.customPeriod != CustomSchedulePeriod.Month,
                            now = LocalTime.now(),
                            selectedDate = null,
                            showCheckboxes = false
                        )
                    }
                }
            }
        }
    }

    // Placed outside the Scaffold and shown only while confirmDelete is true. Both confirm and
    // dismiss clear the flag, and only confirm then calls onDelete.
    AppConfirmationDialog(
        visible = confirmDelete,
        title = "Удалить расписание?",
        confirmText = "Удалить",
        tone = AppDialogTone.Destructive,
        onConfirm = {
            confirmDelete = false
            onDelete()
        },
        onDismiss = { confirmDelete = false }
    )
}
