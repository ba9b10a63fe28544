/*
 * Persists freshly edited note text for the selected date by handing it to persistNoteTextNow,
 * which skips text equal to lastPersistedText and otherwise updates it.
 */
package com.example.calendarapp.core.ui.overlays.notes_overlay

import android.content.Context

import androidx.compose.runtime.MutableState

import java.time.LocalDate

internal suspend fun persistEditedText(
    newText: String,
    context: Context,
    calendarId: String,
    selectedDate: LocalDate,
    lastPersistedText: MutableState<String>,
) {
    persistNoteTextNow(
        context = context,
        calendarId = calendarId,
        selectedDate = selectedDate,
        lastPersistedText = lastPersistedText,
        text = newText,
    )
}
