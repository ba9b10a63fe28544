/*
 * Replaces the calendar list state with the list that loadCalendars returns, so readers of that
 * state recompose.
 */
package com.example.calendarapp.core.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.calendarapp.core.data.loadCalendars
import com.example.calendarapp.core.models_calendar.BaseCalendar

internal suspend fun loadCalendarsInto(
    context: Context,
    calendars: MutableState<List<BaseCalendar>>
) {
    calendars.value = loadCalendars(context)
}
