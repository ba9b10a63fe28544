/*
 * Renders the schedule part of calendar creation. It shows a legend row for the color of days that
 * have classes, then either a notice when no schedules exist or a wrapping set of toggleable
 * schedule chips. All state is hoisted: the caller owns the color string and the selected id set,
 * and this code only reports a new set through onSelectedScheduleIdsChange. Nothing changes on
 * screen until the caller passes that set back in. showMissingSchedulesError affects only the
 * styling of the empty-list notice.
 */
package com.example.calendarapp.core.ui.screens.createcalendar

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.graphics.toColorInt
import com.example.calendarapp.core.ui.screens.schedules.UserScheduleDraft
import com.example.calendarapp.core.ui.theme.AppChromeTheme

/**
 * Stateless entry point for this section. selectedScheduleIds may contain ids absent from
 * schedules; such ids are kept in every set sent back, because toggling only adds or removes the
 * tapped chip's id.
 */
@Composable
internal fun ScheduleCalendarSection(
    scheduleDayColor: String,
    onPickScheduleDayColor: () -> Unit,
    schedules: List<UserScheduleDraft>,
    selectedScheduleIds: Set<String>,
    onSelectedScheduleIdsChange: (Set<String>) -> Unit,
    showMissingSchedulesError: Boolean
) {
    val colors = AppChromeTheme.colors
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The color string is parsed on every recomposition with toColorInt. A value that Android
        // color parsing rejects, such as an empty string or a malformed hex, throws during
        // composition, so the caller must supply a parseable value like "#RRGGBB".
        ColorLegendRow(
            color = Color(scheduleDayColor.toColorInt()),
            text = "Цвет дня с расписанием",
            helpText = "Такого цвета будет день, в котором есть занятия из выбранных расписаний.",
            onClick = onPickScheduleDayColor
        )

        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                text = "Расписания",
                color = colors.secondaryText,
                style = MaterialTheme.typography.labelMedium
            )
            // With no schedules there is nothing to select, so an explanatory notice replaces the
            // chips. When the error flag is set, the fill, text and border all switch to the
            // theme's error color.
            if (schedules.isEmpty()) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    color = if (showMissingSchedulesError) {
                        // At 0.08 alpha the fill is only a faint tint of the error color, while
                        // the text and border below use it at full strength.
                        MaterialTheme.colorScheme.error.copy(alpha = 0.08f)
                    } else {
                        colors.surface
                    },
                    contentColor = if (showMissingSchedulesError) {
                        MaterialTheme.colorScheme.error
                    } else {
                        colors.secondaryText
                    },
                    border = BorderStroke(
                        1.dp,
                        if (showMissingSchedulesError) {
                            MaterialTheme.colorScheme.error
                        } else {
                            colors.cardBorder
                        }
                    )
                ) {
                    Text(
                        text = "Для создания календаря с расписанием сначала нужно создать расписание в боковом меню, в «Моих данных».",
                        modifier = Modifier.padding(
                            horizontal = 12.dp,
                            vertical = 10.dp
                        ),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            } else {
                // FlowRow moves chips onto a new line when the current line is full, keeping 8dp
                // gaps horizontally and between lines.
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // selected is computed from the set passed in for this composition, and each
                    // click lambda uses that value. Two schedules sharing an id would therefore
                    // appear and toggle together.
                    schedules.forEach { schedule ->
                        val selected = schedule.id in selectedScheduleIds
                        Surface(
                            modifier = Modifier.clickable {
                                if (selected) {
                                    // Set minus and plus return new sets, so the caller's set is
                                    // never mutated. For example, with {"a","b"} selected, tapping
                                    // "a" sends {"b"}, and tapping an unselected "c" sends
                                    // {"a","b","c"}.
                                    onSelectedScheduleIdsChange(selectedScheduleIds - schedule.id)
                                } else {
                                    onSelectedScheduleIdsChange(selectedScheduleIds + schedule.id)
                                }
                            },
                            shape = RoundedCornerShape(8.dp),
                            color = if (selected) {
                                colors.iconTint
                            } else {
                                colors.surface
                            },
                            contentColor = if (selected) {
                                Color.White
                            } else {
                                colors.primaryText
                            },
                            border = BorderStroke(
                                1.dp,
                                if (selected) {
                                    colors.iconTint
                                } else {
                                    colors.cardBorder
                                }
                            )
                        ) {
                            // A TopStart Box lets the check badge overlay the text's top-end
                            // corner without taking part in the text's layout.
                            Box(contentAlignment = Alignment.TopStart) {
                                // A blank or whitespace-only title falls back to a generic label
                                // so the chip never renders empty.
                                Text(
                                    text = schedule.title.ifBlank { "Расписание" },
                                    // Extra end padding leaves room for the check badge
                                    modifier = Modifier.padding(
                                        start = 12.dp,
                                        top = 8.dp,
                                        end = if (selected) 30.dp else 12.dp,
                                        bottom = 8.dp
                                    ),
                                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                                // The badge sits 4dp from the end and is 16dp wide, so it covers
                                // 4dp to 20dp from the edge. The text's 30dp end padding leaves
                                // 10dp of clearance.
                                if (selected) {
                                    Surface(
                                        modifier = Modifier
                                            .align(Alignment.TopEnd)
                                            .padding(top = 3.dp, end = 4.dp)
                                            .size(16.dp),
                                        shape = CircleShape,
                                        color = Color(0xFF29A35A),
                                        contentColor = Color.White,
                                        border = null
                                    ) {
                                        // A null contentDescription leaves the check icon out of
                                        // accessibility announcements. The 2dp padding inside the
                                        // 16dp circle leaves a 12dp glyph.
                                        Icon(
                                            imageVector = Icons.Default.Check,
                                            contentDescription = null,
                                            modifier = Modifier.padding(2.dp)
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
