/*
 * Pairs a note with its calendar's title, colour and ready-made date and text.
 */
package com.example.calendarapp.core.ui.screens.notes

import com.example.calendarapp.core.data.CalendarDataStorage
import java.time.LocalDate

internal data class DisplayNote(
    val calendarId: String,
    val calendarTitle: String,
    val calendarColorHex: String,
    val note: CalendarDataStorage.Note,
    val parsedDate: LocalDate?,
    val formattedDate: String,
    val plainText: String
) {
    /**
     * Equal for notes of one calendar sharing a date.
     */
    val key: String = "$calendarId|${note.date}"
}
