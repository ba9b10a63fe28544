/*
 * Inserts or replaces a vacation entry for a work calendar in storage, then closes the vacation
 * dialog.
 */
package com.example.calendarapp.core.ui.overlays.day_actions

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.models_calendar.WorkCalendar
import com.example.calendarapp.core.models_calendar.WorkVacationEntry

internal suspend fun saveWorkVacation(
    context: Context,
    work: WorkCalendar,
    vacation: WorkVacationEntry,
    previousVacation: WorkVacationEntry?,
    vacationDialogOpen: MutableState<Boolean>
) {
    // previousVacation is passed through unchanged as the entry to replace, and it may be null.
    CalendarDataStorage.upsertWorkVacation(
        context = context,
        calendarId = work.id,
        vacation = vacation,
        replacing = previousVacation
    )

    // The dialog closes only after the upsert returns; if it throws, the dialog stays open.
    vacationDialogOpen.value = false
}
