/*
 * Thin suspend wrapper that hands one calendar and date to the repository's refresh call and
 * returns its result unchanged.
 */
package com.example.calendarapp.core.ui.overlays.fate

import android.content.Context

import com.example.calendarapp.core.data.FatePredictionRepository
import com.example.calendarapp.core.models_calendar.FateCalendar

import java.time.LocalDate

internal suspend fun fetchedPrediction(
    context: Context,
    calendar: FateCalendar,
    date: LocalDate
) = FatePredictionRepository.refreshPredictionForDate(context, calendar, date)
