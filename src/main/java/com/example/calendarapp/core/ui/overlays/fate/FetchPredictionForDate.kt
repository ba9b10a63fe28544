/*
 * Picks where a day's prediction comes from: the repository when the date is today, and a storage
 * lookup for any other date.
 */
package com.example.calendarapp.core.ui.overlays.fate

import android.content.Context

import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.data.FatePredictionRepository
import com.example.calendarapp.core.models_calendar.FateCalendar

import java.time.LocalDate

internal suspend fun fetchPredictionForDate(
    selectedDate: LocalDate,
    today: LocalDate,
    context: Context,
    calendar: FateCalendar
): CalendarDataStorage.FatePredictionEntry? =
    if (selectedDate == today) {
        // This branch is chosen only when the selected date equals the caller-supplied today.
        FatePredictionRepository.ensureTodayPrediction(context, calendar)
    } else {
        // Any other date is looked up by calendar id and date and returned as is, possibly null.
        CalendarDataStorage.getFatePrediction(context, calendar.id, selectedDate)
    }
