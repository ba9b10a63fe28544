package com.example.calendarapp.core.ui.overlays.notes_overlay

import com.example.calendarapp.core.data.CalendarDataStorage

// Pair of a reminder and its note text.

internal data class ReminderNoteEvent(
    val reminder: CalendarDataStorage.Reminder,
    val text: String,
)
