package com.example.calendarapp.core.ui.overlays.day_actions

import java.time.LocalTime

/**
 * A reminder line of the schedule day card: its time (null when unreadable) and trimmed title.
 */
internal data class DisplayReminderState(
    val time: LocalTime?,
    val title: String,
)
