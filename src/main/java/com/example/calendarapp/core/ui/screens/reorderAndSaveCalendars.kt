/*
 * Applies a chosen calendar order by rearranging the current list by id, publishing it to state,
 * and then persisting it.
 */
package com.example.calendarapp.core.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.calendarapp.core.data.reorderCalendarsByIds
import com.example.calendarapp.core.data.saveCalendars
import com.example.calendarapp.core.models_calendar.BaseCalendar

internal suspend fun reorderAndSaveCalendars(orderedIds: List<String>, context: Context, calendars: MutableState<List<BaseCalendar>>) {
    val reordered = reorderCalendarsByIds(calendars.value, orderedIds)
    // State is set before the suspending save, so the new order shows without waiting for storage.
    calendars.value = reordered
    saveCalendars(context, reordered)
}
