/*
 * Removes one vacation entry from a work calendar's stored data, then closes the vacation dialog.
 */
package com.example.calendarapp.core.ui.overlays.day_actions

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.models_calendar.WorkCalendar
import com.example.calendarapp.core.models_calendar.WorkVacationEntry

internal suspend fun deleteWorkVacationAndClose(
    context: Context,
    work: WorkCalendar,
    vacation: WorkVacationEntry,
    vacationDialogOpen: MutableState<Boolean>
) {
    CalendarDataStorage.deleteWorkVacation(context, work.id, vacation)
    // The dialog closes only after the suspend delete returns, so a thrown error leaves it open.
    vacationDialogOpen.value = false
}
