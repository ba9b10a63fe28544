/*
 * Reorders calendars to match the given id order, stores the result in Compose state, clears the
 * year copy text, then saves that list.
 */
package com.example.calendarapp.core.ui.screens.stats

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.calendarapp.core.data.reorderCalendarsByIds
import com.example.calendarapp.core.data.saveCalendars
import com.example.calendarapp.core.models_calendar.BaseCalendar

private suspend fun reorderAndSaveCalendars(
    orderedIds: List<String>,
    context: Context,
    calendars: MutableState<List<BaseCalendar>>,
    yearCopyText: MutableState<String?>
) {
    val reordered = reorderCalendarsByIds(
        calendars.value,
        orderedIds
    )

    // State is set before saving, so the screen shows the new order first.
    calendars.value = reordered
    yearCopyText.value = null
    saveCalendars(context, reordered)
}
