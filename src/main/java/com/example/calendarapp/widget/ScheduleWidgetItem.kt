/*
 * Pairs one schedule with its rows for today, forming a single widget card.
 */
package com.example.calendarapp.widget

import com.example.calendarapp.core.ui.screens.schedules.ScheduleDayRow
import com.example.calendarapp.core.ui.screens.schedules.UserScheduleDraft

internal data class ScheduleWidgetItem(
    val schedule: UserScheduleDraft,
    val rows: List<ScheduleDayRow>,
)
