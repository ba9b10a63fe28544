/*
 * Replaces the factual-days state with the full set stored for the calendar's id, so readers of
 * that state see the new set.
 */
package com.example.calendarapp.core.ui.overlays.day_actions

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.models_calendar.BaseCalendar
import java.time.LocalDate

private suspend fun loadFactualDays(
    context: Context,
    calendar: BaseCalendar,
    state: MutableState<Set<LocalDate>>
) {
    state.value = CalendarDataStorage.getFactualDays(context, calendar.id)
}
