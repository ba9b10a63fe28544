/*
 * Fetches a fate prediction for one calendar day, marks the request as running while it is
 * pending, stores any result in the caller's state and reports the outcome with a long toast.
 */
package com.example.calendarapp.core.ui.overlays.day_actions

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.data.FatePredictionRepository
import com.example.calendarapp.core.models_calendar.FateCalendar
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchFatePrediction(
    context: Context,
    isRequestingPrediction: MutableState<Boolean>,
    calendar: FateCalendar,
    selectedDate: LocalDate,
    prediction: MutableState<CalendarDataStorage.FatePredictionEntry?>,
) {
    isRequestingPrediction.value = true

    // The repository call runs on the IO dispatcher, and withContext suspends until it returns,
    // then resumes on the caller's context for the state writes and toasts.
    val generated = withContext(Dispatchers.IO) {
        FatePredictionRepository.refreshPredictionForDate(
            context = context,
            calendar = calendar,
            date = selectedDate,
        )
    }

    isRequestingPrediction.value = false

    if (generated != null) {
        prediction.value = generated
        // Any source other than "server" is reported as the locally saved fallback.
        val message = if (generated.source == "server") {
            "Прогноз на этот день открыт. Туман рассеялся."
        } else {
            "Сеть молчит, показан локальный прогноз из сохраненного пула."
        }
        Toast.makeText(context, message, Toast.LENGTH_LONG).show()
    } else {
        // On a null result the earlier prediction value is left unchanged.
        Toast.makeText(
            context,
            "Не удалось получить прогноз. Попробуй немного позже.",
            Toast.LENGTH_LONG,
        ).show()
    }
}
