/*
 * Saves one day's extra income for a work calendar by passing its id, the selected date and the
 * amount to CalendarDataStorage.setWorkExtraIncome, changing no UI state.
 */
package com.example.calendarapp.core.ui.overlays.day_actions

import android.content.Context
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.models_calendar.WorkCalendar
import java.time.LocalDate

internal suspend fun saveWorkExtraIncome(
    context: Context,
    work: WorkCalendar,
    selectedDate: LocalDate,
    extraIncome: Long
) {
    CalendarDataStorage.setWorkExtraIncome(
        context = context,
        calendarId = work.id,
        date = selectedDate,
        value = extraIncome
    )
}
