package com.example.calendarapp.core.ui.overlays.notes_overlay

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.example.calendarapp.core.data.CalendarDataStorage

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

/**
 * Stores [text] as the day's note (blank text removes it) and records it as the last persisted
 * text; text equal to that is not written again.
 */
internal suspend fun persistNoteTextNow(
    context: Context,
    calendarId: String,
    selectedDate: LocalDate,
    lastPersistedText: MutableState<String>,
    text: String
) {
    if (text == lastPersistedText.value) return
    CalendarDataStorage.addNote(context, calendarId, CalendarDataStorage.Note(selectedDate.toString(), text))
    lastPersistedText.value = text
}
