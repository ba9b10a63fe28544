/*
 * For every female calendar, posts a period notification when today is one of its predicted days.
 * doWork loads all calendars and keeps only FemaleCalendar ones. It skips any calendar whose
 * push-confirmation flag is off, asks PredictedDaysCalculator for that calendar's predicted days
 * in the current year, and notifies if today is among them. Each outcome is logged, and the run
 * always reports success.
 */
package com.example.calendarapp.core.notifications

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.data.loadCalendars
import com.example.calendarapp.core.models_calendar.FemaleCalendar
import com.example.calendarapp.core.models_calendar.female_logic.PredictedDaysCalculator
import java.time.LocalDate

class DailyCheckWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val context = applicationContext
        val today = LocalDate.now()
        // Other calendar kinds are dropped here, so only female calendars can trigger period
        // notifications.
        val calendars = loadCalendars(context).filterIsInstance<FemaleCalendar>()

        calendars.forEach { calendar ->
            val (isConfirmationOn, _) = CalendarDataStorage.getPushConfirmSettings(context, calendar.id)

            // Only the first value of the settings pair is used; when it is false, no prediction
            // is calculated for that calendar.
            if (!isConfirmationOn) {
                Log.d("DailyCheckWorker", "⏸ Пропускаем ${calendar.title} (уведомления выключены)")
                // Ends only this calendar's iteration, and the loop moves on to the next calendar.
                return@forEach
            }

            // Predictions cover today's calendar year, with today also passed as the reference
            // date.
            val predictions = PredictedDaysCalculator.calculatePredictedDays(
                context,
                calendar,
                today,
                today.year
            )
            if (predictions.contains(today)) {
                Log.d("DailyCheckWorker", "🔔 Показываем уведомление для ${calendar.title}")
                NotificationHelper.showPeriodNotification(context, calendar.id)
            } else {
                Log.d("DailyCheckWorker", "📅 ${calendar.title} — не расчётный день")
            }
        }

        // Reports success even when no calendar matched today.
        return Result.success()
    }
}
