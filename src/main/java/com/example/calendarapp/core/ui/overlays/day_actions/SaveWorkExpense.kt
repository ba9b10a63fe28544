/*
 * Saves one day's expense amount for a work calendar by passing its id, the selected date and the
 * value to CalendarDataStorage.setWorkExpense, touching no UI state.
 */
package com.example.calendarapp.core.ui.overlays.day_actions

import android.content.Context
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.models_calendar.WorkCalendar
import java.time.LocalDate

internal suspend fun saveWorkExpense(
    context: Context,
    work: WorkCalendar,
    selectedDate: LocalDate,
    expense: Long
) {
    CalendarDataStorage.setWorkExpense(
        context = context,
        calendarId = work.id,
        date = selectedDate,
        value = expense
    )
}
