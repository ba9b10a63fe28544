/*
 * Stores a schedule anchor for a work calendar at the selected date, reloads both stored anchors
 * into Compose state, then closes. FULL sets the date as the calendar's first work day. FUTURE
 * adds it to the calendar's future rebuild days.
 */
package com.example.calendarapp.core.ui.overlays.day_actions

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.models_calendar.WorkCalendar
import java.time.LocalDate

internal suspend fun rebuildWorkSchedule(
    mode: WorkScheduleRebuildMode,
    context: Context,
    work: WorkCalendar,
    selectedDate: LocalDate,
    onClose: () -> Unit,
    firstWorkDay: MutableState<LocalDate?>,
    futureRebuildDays: MutableState<List<LocalDate>>
) {
    when (mode) {
        WorkScheduleRebuildMode.FULL -> {
            CalendarDataStorage.setWorkFirstDay(
                context = context,
                calendarId = work.id,
                date = selectedDate
            )
        }

        WorkScheduleRebuildMode.FUTURE -> {
            CalendarDataStorage.addWorkFutureRebuildDay(
                context = context,
                calendarId = work.id,
                date = selectedDate
            )
        }
    }

    // Reload the stored schedule anchors so the card shows the rebuilt schedule
    firstWorkDay.value = CalendarDataStorage.getWorkFirstDay(context, work.id)
    // Both anchors are refreshed whichever mode ran, so the two state holders always match storage
    // after a successful call.
    futureRebuildDays.value = CalendarDataStorage.getWorkFutureRebuildDays(context, work.id)
    // onClose runs only after every storage call returns; if one throws, the state is left as it
    // was and nothing closes.
    onClose()
}
