package com.example.calendarapp.core.ui.overlays.day_actions

import java.time.LocalTime

/**
 * Private to this file, so only code in this file can create or read it.
 */
private data class DisplayReminderState(
    val time: LocalTime?,
    val title: String,
)
