/*
 * Saves the selected date as the work calendar's first work day in storage. It then copies the
 * date into the caller's state, empties the pending rebuild day list and closes the overlay.
 */
package com.example.calendarapp.core.ui.overlays.day_actions

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.models_calendar.WorkCalendar
import java.time.LocalDate

internal suspend fun applyFirstWorkDayChange(
    context: Context,
    work: WorkCalendar,
    selectedDate: LocalDate,
    onClose: () -> Unit,
    firstWorkDay: MutableState<LocalDate?>,
    futureRebuildDays: MutableState<List<LocalDate>>
) {
    CalendarDataStorage.setWorkFirstDay(context, work.id, selectedDate)
    firstWorkDay.value = selectedDate
    // The rebuild list is only emptied here, never recomputed, and this runs only after the stored
    // write has returned.
    futureRebuildDays.value = emptyList()
    onClose()
}
