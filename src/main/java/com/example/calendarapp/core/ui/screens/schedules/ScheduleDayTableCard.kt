/*
 * Draws the rows that scheduleRowsForDay builds for one day index as a bordered table card, and
 * offers a plain card for a day with nothing to show. The table rebuilds its rows only when the
 * schedule, day index or date changes. It then walks them in order, using the next row's start as
 * the end of a row that has none, to find the row running at the given time. Completion marks
 * report the row's key, title and wanted state through the callback. The card keeps no completion
 * state of its own: what a mark shows comes from row.done in the schedule passed in.
 */
package com.example.calendarapp.core.ui.screens.schedules

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter

import com.example.calendarapp.core.ui.theme.AppChromeTheme

/**
 * Two-digit 24-hour clock, used for both the start and end cells; a missing time is shown as
 * "--:--" instead.
 */
private val tableTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

/**
 * The filled rows of one schedule day as a table. On today's column the row running at [now] is
 * highlighted. A row whose completion is tracked shows a mark (a checkbox with [showCheckboxes]);
 * tapping it reports the row's completion key, its title and the new state.
 */
@Composable
fun ScheduleDayTableCard(
    schedule: UserScheduleDraft,
    dayIndex: Int,
    isTodayColumn: Boolean,
    now: LocalTime,
    selectedDate: LocalDate?,
    showCheckboxes: Boolean,
    modifier: Modifier = Modifier,
    onRowActionSelected: (String, String, Boolean) -> Unit = { _, _, _ -> }
) {
    val colors = AppChromeTheme.colors
    // Keyed on exactly the three inputs scheduleRowsForDay reads; now and isTodayColumn are not
    // keys, so the highlight can change on recomposition without the rows being rebuilt.
    val rows = remember(schedule, dayIndex, selectedDate) {
        scheduleRowsForDay(schedule, dayIndex, selectedDate)
    }
    Surface(
        modifier = modifier.fillMaxWidth(),
        color = colors.surface,
        shape = RoundedCornerShape(12.dp),
        border = BorderStroke(1.dp, colors.cardBorder.copy(alpha = 0.5f)),
        shadowElevation = 4.dp
    ) {
        // An empty day shows emptyScheduleMessage in place of the table and returns, so no column
        // or divider is drawn.
        if (rows.isEmpty()) {
            emptyScheduleMessage()
            return@Surface
        }
        Column {
            rows.forEachIndexed { index, row ->
                if (index > 0) HorizontalDivider(color = colors.cardBorder.copy(alpha = 0.4f))
                val start = row.start
                // Custom rows carry no end, so a row is treated as running until the next row's
                // start; rows at 09:00 and 10:30 make the first one end at 10:30. If the last row
                // has no end, or the next row has no start, end stays null and the row counts as
                // current from its start on.
                val end = row.end ?: rows.getOrNull(index + 1)?.start
                // Current means start <= now < end, and it is checked only on today's column. When
                // now equals end the row is no longer current, and a row without a start is never
                // highlighted.
                val isCurrent = isTodayColumn && start != null && !now.isBefore(start) &&
                    (end == null || now.isBefore(end))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 40.dp)
                        .background(if (isCurrent) colors.menuSurface else Color.Transparent)
                        .padding(horizontal = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(
                        text = row.number,
                        color = colors.secondaryText,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.width(18.dp)
                    )
                    // The fixed width keeps the number, time and title columns lined up across
                    // rows, whether or not the end line is shown.
                    Column(modifier = Modifier.width(44.dp)) {
                        Text(
                            text = row.start?.format(tableTimeFormatter) ?: "--:--",
                            color = colors.secondaryText,
                            style = MaterialTheme.typography.bodySmall
                        )
                        // showEndTime is false for custom rows, so they show only their start
                        // time.
                        if (row.showEndTime) {
                            Text(
                                text = row.end?.format(tableTimeFormatter) ?: "--:--",
                                color = colors.secondaryText,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                    // The weight takes the width left after the number, the times and the mark, so
                    // a long title wraps to two lines and is then cut with an ellipsis.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = row.title.trim(),
                            color = colors.primaryText,
                            fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis
                        )
                        if (row.cabinet.isNotBlank()) {
                            Text(
                                text = row.cabinet.trim(),
                                color = colors.secondaryText,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                    val key = row.completionKey
                    // A row gets a mark only when it has a completion key, which
                    // scheduleRowsForDay sets only when done is tracked and a date is given;
                    // showDone alone is not enough.
                    if (row.showDone && key != null) {
                        if (showCheckboxes) {
                            // The checkbox passes its new checked state straight through as the
                            // third argument.
                            Checkbox(
                                checked = row.done,
                                onCheckedChange = { onRowActionSelected(key, row.title, it) }
                            )
                        } else {
                            // The text mark passes the opposite of row.done, and what it shows
                            // changes only once the caller supplies a schedule with the new
                            // completion.
                            Text(
                                text = if (row.done) "✓" else "○",
                                color = colors.primaryText,
                                modifier = Modifier
                                    .clickable { onRowActionSelected(key, row.title, !row.done) }
                                    .padding(6.dp)
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shown in place of a day table when the chosen day has no filled lessons.
 */
@Composable
fun EmptyScheduleViewState() {
    // Shows the same message as an empty table card, but without the border and shadow, and with
    // vertical padding for use in a list.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        color = AppChromeTheme.colors.surface,
        shape = RoundedCornerShape(12.dp)
    ) {
        emptyScheduleMessage()
    }
}
