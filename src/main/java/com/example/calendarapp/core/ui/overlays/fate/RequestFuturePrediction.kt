/*
 * Fetches a prediction for the selected date off the main thread and toggles a loading flag around
 * the fetch. It then stores any result in Compose state and shows a toast saying where the result
 * came from or that the fetch failed.
 */
package com.example.calendarapp.core.ui.overlays.fate

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.models_calendar.FateCalendar

import java.time.LocalDate

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun requestFuturePrediction(
    context: Context,
    isRequestingFuturePrediction: MutableState<Boolean>,
    calendar: FateCalendar,
    selectedDate: LocalDate,
    prediction: MutableState<CalendarDataStorage.FatePredictionEntry?>
) {
    isRequestingFuturePrediction.value = true

    // Only the fetch runs on the IO dispatcher; the state writes and toasts run in the caller's
    // context.
    val result = withContext(Dispatchers.IO) {
        fetchedPrediction(
            context = context,
            calendar = calendar,
            date = selectedDate
        )
    }

    // Cleared before the result is checked, so both the success and null paths end the loading
    // state.
    isRequestingFuturePrediction.value = false

    if (result != null) {
        prediction.value = result
        // Only a source equal to exactly "server" gets the first message; any other source gets
        // the local-pool message.
        val sourceMessage = if (result.source == "server") {
            "Прогноз на этот день открыт. Туман рассеялся."
        } else {
            "Сеть молчит, шар показал локальный прогноз из сохраненного пула."
        }
        Toast.makeText(context, sourceMessage, Toast.LENGTH_LONG).show()
    } else {
        Toast.makeText(
            context,
            "Не удалось получить прогноз. Попробуй немного позже.",
            Toast.LENGTH_LONG
        ).show()
    }
}
