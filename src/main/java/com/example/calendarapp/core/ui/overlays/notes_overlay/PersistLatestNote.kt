package com.example.calendarapp.core.ui.overlays.notes_overlay

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import java.time.LocalDate

/**
 * Reads the State's value when this runs, not when the coroutine was launched, so the save picks
 * up whatever text is newest at that moment.
 */
internal suspend fun persistLatestNote(
    context: Context,
    calendarId: String,
    selectedDate: LocalDate,
    lastPersistedText: MutableState<String>,
    latestText: State<String>
) {
    persistNoteTextNow(
        context = context,
        calendarId = calendarId,
        selectedDate = selectedDate,
        lastPersistedText = lastPersistedText,
        text = latestText.value
    )
}
