/*
 * Builds the day popup for one date of a schedule calendar. It collects the stored schedules and
 * calendar data as Compose state. It keeps the schedules this calendar selects that either have
 * rows on the date or have no resolved day index, and it keeps this calendar's reminders that are
 * flagged for the day note and occur on the date. These feed a header with the date and a reminder
 * button, an optional today/tomorrow label, and a scrolling column of schedule tables, hint texts
 * and a reminder table. Tapping a title opens that schedule at its day index, tapping a table
 * copies its rows, and row actions start a completion update on the composition's coroutine scope.
 */
package com.example.calendarapp.core.ui.overlays.day_actions

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsNone
import androidx.compose.material3.Icon
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.data.SchedulesPrefs
import com.example.calendarapp.core.models_calendar.ScheduleCalendar
import com.example.calendarapp.core.ui.screens.schedules.ScheduleDayTableCard
import com.example.calendarapp.core.ui.screens.schedules.UserScheduleDraft
import com.example.calendarapp.core.ui.screens.schedules.hasScheduleRowsForDate
import com.example.calendarapp.core.ui.screens.schedules.scheduleDayIndexForDate
import com.example.calendarapp.core.ui.screens.schedules.scheduleRowsForDate
import com.example.calendarapp.core.ui.theme.AppChromeTheme
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

/**
 * Shared by the reminder rows and the copied schedule text: 24-hour clock with two-digit hours and
 * minutes, so nine past five in the evening prints as 17:09.
 */
private val reminderTableTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

/**
 * Popup content for selectedDate. onReminderClick fires from the corner bell button,
 * onOpenSchedule receives a schedule id and the resolved day index when a table title is tapped
 * (it does nothing by default), and onClose is handed to the surrounding CenteredActionCard.
 */
@Composable
fun ScheduleDayActionCard(
    selectedDate: LocalDate,
    calendar: ScheduleCalendar,
    onReminderClick: () -> Unit,
    onOpenSchedule: (String, Int) -> Unit = { _, _ -> },
    onClose: () -> Unit
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // The State object is kept, not only the delegated value, because setScheduleCompletion
    // receives it. Until the first emission the list is empty, so a calendar with selected ids
    // briefly shows the no-classes text.
    val schedulesState = SchedulesPrefs.schedulesFlow(context).collectAsState(initial = emptyList())
    val schedules by schedulesState
    // Starts from an empty CalendarDataMap, so the reminder table stays hidden until storage
    // emits.
    val calendarDataMap by CalendarDataStorage.getCalendarDataFlow(context).collectAsState(initial = CalendarDataStorage.CalendarDataMap())
    // Captured once while the card stays in composition, so the time passed to the tables does not
    // advance while the popup is open.
    val now = remember { LocalTime.now() }
    // Set lookup for the filter below, rebuilt only when the calendar's id list changes.
    val selectedIds = remember(calendar.scheduleIds) { calendar.scheduleIds.toSet() }
    // The result follows the order of the stored schedules list, not the order of
    // calendar.scheduleIds. Selected ids that match no stored schedule are silently skipped.
    val scheduleStates = remember(schedules, selectedIds, selectedDate, calendar.scheduleWeekStarts) {
        schedules.mapNotNull { schedule ->
            if (schedule.id !in selectedIds) return@mapNotNull null
            // The start week is stored as text per schedule id. A missing entry or a string
            // LocalDate.parse rejects both yield null, and runCatching swallows the parse
            // exception.
            val firstWeekStart = calendar.scheduleWeekStarts[schedule.id]?.let { rawStart ->
                runCatching { LocalDate.parse(rawStart) }.getOrNull()
            }
            val dayIndex = scheduleDayIndexForDate(
                schedule = schedule,
                selectedDate = selectedDate,
                firstWeekStart = firstWeekStart
            )
            // Schedules without a resolved day stay listed so the start-week hint can be shown
            if (dayIndex == null || hasScheduleRowsForDate(schedule, selectedDate, firstWeekStart)) {
                DisplayScheduleState(
                    schedule = schedule,
                    dayIndex = dayIndex,
                    firstWeekStart = firstWeekStart
                )
            } else {
                // A schedule whose day resolves but has no rows on this date is dropped
                // completely, so if every selected schedule is like this the column shows the
                // no-classes text.
                null
            }
        }
    }
    // Recomputed whenever the calendar data emits or the calendar or date changes. Sorting puts
    // timed reminders first by time, and untimed ones last because they sort as LocalTime.MAX.
    // Ties fall back to the lowercased title, so two 08:00 reminders titled "b" and "A" come out
    // as A then b.
    val todayReminders = remember(calendarDataMap, calendar.id, selectedDate) {
        CalendarDataStorage.extractReminders(calendarDataMap.calendars[calendar.id])
            .filter { it.showInDayNote && CalendarDataStorage.reminderOccursOn(it, selectedDate) }
            .sortedWith(
                compareBy<CalendarDataStorage.Reminder>(
                    { CalendarDataStorage.reminderLocalTime(it) ?: LocalTime.MAX },
                    { it.title.lowercase() }
                )
            )
            .map {
                DisplayReminderState(
                    time = CalendarDataStorage.reminderLocalTime(it),
                    title = it.title.trim()
                )
            }
    }
    // False when every listed schedule is only waiting for a start week, which turns on the footer
    // hint further down.
    val hasVisibleScheduleTables = scheduleStates.any { it.dayIndex != null }
    // Fixed grey used for the date and every hint text, independent of the app theme colours.
    val noteTextColor = Color(0xFF9C9C9C)
    // Remembered per date, so the label does not switch if midnight passes while the popup stays
    // open.
    val relativeTodayLabel = remember(selectedDate) { relativeScheduleTitle(selectedDate) }

    CenteredActionCard(
        onClose = onClose
    ) {
        // The button is aligned over a full-width centred text rather than placed beside it, so
        // the date stays centred in the card whatever the button's size.
        Box(modifier = Modifier.fillMaxWidth()) {
            ReminderCornerButton(
                onClick = onReminderClick,
                modifier = Modifier.align(Alignment.CenterStart)
            )
            Text(
                text = selectedDate.format(DayActionDateFormatter),
                color = noteTextColor,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth()
            )
        }

        // Both branches end with the same 12dp gap. With the label, the date and label are
        // separated by a further 8dp.
        if (relativeTodayLabel != null) {
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = relativeTodayLabel,
                color = DayActionBaseTextColor,
                fontSize = 16.sp
            )
            Spacer(modifier = Modifier.height(12.dp))
        } else {
            Spacer(modifier = Modifier.height(12.dp))
        }

        // Limits the content to 520dp tall. The inner column scrolls past that, and its 44dp
        // bottom padding leaves room under the last item.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 520.dp)
                .padding(horizontal = 4.dp)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(start = 4.dp, top = 4.dp, end = 4.dp, bottom = 44.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Checked in this order: having no selected ids wins even if schedules are stored,
                // then the empty filtered list, and only then the per-schedule tables.
                if (calendar.scheduleIds.isEmpty()) {
                    Text(
                        text = "Выберите расписания в настройках календаря.",
                        color = noteTextColor,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(horizontal = 8.dp)
                    )
                } else if (scheduleStates.isEmpty()) {
                    Text(
                        text = "На этот день занятий нет.",
                        color = noteTextColor,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(horizontal = 8.dp)
                    )
                } else {
                    scheduleStates.forEach { state ->
                        val tableTitle = state.schedule.title.ifBlank { "Расписание" }
                        // Only schedules with a resolved day can open. The null check inside the
                        // click lambda repeats this so onOpenSchedule never gets a missing index.
                        val isClickable = state.dayIndex != null
                        Text(
                            text = tableTitle,
                            color = DayActionBaseTextColor,
                            fontWeight = FontWeight.ExtraBold,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.titleLarge,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(enabled = isClickable) {
                                    val dayIndex = state.dayIndex ?: return@clickable
                                    onOpenSchedule(state.schedule.id, dayIndex)
                                }
                        )

                        // Without a resolved day there is no table to draw, so a prompt to set the
                        // start week takes its place.
                        if (state.dayIndex == null) {
                            Text(
                                text = "Укажите начальную неделю",
                                color = noteTextColor,
                                fontSize = 13.sp,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.padding(horizontal = 8.dp)
                            )
                        } else {
                            // isTodayColumn compares against the current date at each
                            // recomposition, unlike the frozen time in now.
                            ScheduleDayTableCard(
                                schedule = state.schedule,
                                dayIndex = state.dayIndex,
                                isTodayColumn = selectedDate == LocalDate.now(),
                                now = now,
                                selectedDate = selectedDate,
                                showCheckboxes = false,
                                modifier = Modifier.clickable {
                                    // Rebuilt at tap time with the same start week used for
                                    // filtering. When it comes out blank, nothing is copied and no
                                    // toast appears.
                                    val text = buildScheduleRowsCopyText(
                                        schedule = state.schedule,
                                        date = selectedDate,
                                        firstWeekStart = state.firstWeekStart
                                    )
                                    if (text.isNotBlank()) {
                                        clipboard.setText(AnnotatedString(text))
                                        Toast.makeText(context, "Скопировано", Toast.LENGTH_SHORT)
                                            .show()
                                    }
                                },
                                onRowActionSelected = { action, title, complete ->
                                    scope.launch {
                                        // Launched on the card's own scope, so an update still
                                        // running is cancelled if the popup leaves composition.
                                        // The row's action value is passed as todayKey.
                                        setScheduleCompletion(
                                            context = context,
                                            schedules = schedulesState,
                                            state = state,
                                            checked = complete,
                                            todayKey = action,
                                            todayKeyAlt = null
                                        )
                                    }
                                }
                            )
                        }
                    }
                }

                // Shown below the prompts only when the list is non-empty and every entry lacks a
                // start week.
                if (scheduleStates.isNotEmpty() && !hasVisibleScheduleTables) {
                    Text(
                        text = "После указания начальной недели расписание появится в календаре.",
                        color = noteTextColor,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(horizontal = 8.dp)
                    )
                }

                // The reminder table is omitted entirely when no reminder passes the filter.
                if (todayReminders.isNotEmpty()) {
                    ReminderTableCard(reminders = todayReminders)
                }
            }
        }
    }
}

/**
 * Elevated card with a centred heading and one bordered table that holds one row per reminder, in
 * the order given.
 */
@Composable
private fun ReminderTableCard(reminders: List<DisplayReminderState>) {
    val colors = AppChromeTheme.colors

    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = colors.surface,
        shape = RoundedCornerShape(12.dp),
        shadowElevation = 4.dp
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Напоминания",
                color = colors.primaryText,
                fontWeight = FontWeight.ExtraBold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.fillMaxWidth()
            )

            val tableShape = RoundedCornerShape(8.dp)
            val tableStroke = BorderStroke(1.dp, colors.cardBorder.copy(alpha = 0.5f))

            Surface(
                color = Color.Transparent,
                shape = tableShape,
                border = tableStroke,
                modifier = Modifier.fillMaxWidth()
            ) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Dividers go only between rows, so three reminders get two dividers and a
                    // single reminder gets none.
                    reminders.forEachIndexed { index, reminder ->
                        if (index > 0) {
                            HorizontalDivider(
                                color = colors.cardBorder.copy(alpha = 0.4f)
                            )
                        }
                        ReminderTableRow(reminder = reminder)
                    }
                }
            }
        }
    }
}

/**
 * One fixed-height row: a narrow time column, a thin divider, then the title taking the remaining
 * width.
 */
@Composable
private fun ReminderTableRow(reminder: DisplayReminderState) {
    val colors = AppChromeTheme.colors

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(38.dp)
            .padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Untimed reminders show a dash placeholder instead of a time. This matches the
        // placeholder used in the copied schedule text.
        val timeText = reminder.time?.format(reminderTableTimeFormatter) ?: "--:--"
        Text(
            text = timeText,
            color = colors.secondaryText.copy(alpha = 0.62f),
            fontWeight = FontWeight.Light,
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
            maxLines = 1,
            modifier = Modifier.width(44.dp)
        )

        ScheduleTableVerticalDivider()

        // Receives the width left after the 44dp time column and the 1dp divider, cut to one line
        // with an ellipsis.
        Text(
            text = reminder.title,
            color = colors.primaryText,
            fontWeight = FontWeight.Light,
            style = MaterialTheme.typography.titleMedium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 8.dp)
        )
    }
}

/**
 * Short 1dp bar drawn as a tinted box, shorter than the 38dp row so it does not touch the row
 * borders.
 */
@Composable
private fun ScheduleTableVerticalDivider() {
    val colors = AppChromeTheme.colors

    Box(
        modifier = Modifier
            .width(1.dp)
            .height(24.dp)
            .background(colors.cardBorder.copy(alpha = 0.38f))
    )
}

/**
 * 26dp round bordered button. The caller positions it through modifier, which is chained before
 * the size and click handling.
 */
@Composable
private fun ReminderCornerButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = AppChromeTheme.colors

    Surface(
        color = colors.menuSurface,
        contentColor = colors.iconTint,
        shape = CircleShape,
        border = BorderStroke(1.dp, colors.cardBorder),
        shadowElevation = 2.dp,
        modifier = modifier
            .size(26.dp)
            .clickable(onClick = onClick)
    ) {
        ReminderCornerIcon()
    }
}

@Composable
private fun ReminderCornerIcon() {
    // The 5dp padding inside the 26dp circle leaves about 16dp for the glyph. The content
    // description lets screen readers announce the button.
    Icon(
        imageVector = Icons.Filled.NotificationsNone,
        contentDescription = "Напоминание",
        modifier = Modifier.padding(5.dp)
    )
}

/**
 * Produces one line per row in the form "start - end - title", joined with newlines. A missing
 * time becomes the dash placeholder and a blank title gets a fallback word. For example, a row
 * from 09:00 to 10:30 titled " Math " becomes "09:00 - 10:30 - Math". With no rows the result is
 * an empty string, which the click handler ignores.
 */
private fun buildScheduleRowsCopyText(
    schedule: UserScheduleDraft,
    date: LocalDate,
    firstWeekStart: LocalDate?
): String {
    return scheduleRowsForDate(
        schedule = schedule,
        date = date,
        firstWeekStart = firstWeekStart
    ).joinToString(separator = "\n") { row ->
        val startText = row.start?.format(reminderTableTimeFormatter) ?: "--:--"
        val endText = row.end?.format(reminderTableTimeFormatter) ?: "--:--"
        val title = row.title.trim().ifBlank { "Занятие" }
        "$startText - $endText - $title"
    }
}

/**
 * Compares against the current date at call time. It returns a label only for today and tomorrow,
 * and null for every other date, including past days.
 */
private fun relativeScheduleTitle(selectedDate: LocalDate): String? {
    val today = LocalDate.now()
    return when (selectedDate) {
        today -> "сегодня"
        today.plusDays(1) -> "завтра"
        else -> null
    }
}
