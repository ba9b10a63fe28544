/*
 * Stores a "partial" rating for one calendar's prediction on the selected date, using the
 * calendar's id as the key.
 */
package com.example.calendarapp.core.ui.overlays.day_actions

import android.content.Context
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.models_calendar.FateCalendar
import java.time.LocalDate

internal suspend fun markFatePredictionPartial(
    context: Context,
    calendar: FateCalendar,
    selectedDate: LocalDate,
) {
    // Matches the hit and miss actions except for the rating string.
    CalendarDataStorage.setFatePredictionRating(
        context = context,
        calendarId = calendar.id,
        date = selectedDate,
        rating = "partial",
    )
}
