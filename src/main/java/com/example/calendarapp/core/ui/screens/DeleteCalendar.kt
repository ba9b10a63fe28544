/*
 * Removes every calendar whose id matches and lets ensureAtLeastOneEnabledCalendar adjust the
 * remaining list. It saves that list and only then updates calendars and clears pendingDelete, so
 * a failed save changes neither state.
 */
package com.example.calendarapp.core.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.calendarapp.core.data.saveCalendars
import com.example.calendarapp.core.models_calendar.BaseCalendar
import com.example.calendarapp.core.models_calendar.ensureAtLeastOneEnabledCalendar

suspend fun deleteCalendar(
    context: Context,
    calendars: MutableState<List<BaseCalendar>>,
    calendar: BaseCalendar,
    pendingDelete: MutableState<BaseCalendar?>
) {
    val updated = calendars.value.filterNot { it.id == calendar.id }
    val choosePersist = ensureAtLeastOneEnabledCalendar(updated)
    saveCalendars(context, choosePersist)
    calendars.value = choosePersist
    pendingDelete.value = null
}
