package com.example.calendarapp.core.notifications

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.data.getCalendarById
import com.example.calendarapp.core.models_calendar.FemaleCalendar
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Handles the Yes and No buttons of the period notification.
 */
class NotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action
        // Получаем calendarId, чтобы знать к какому именно календарю применить данные
        val calendarId = intent?.getStringExtra("calendarId") ?: return
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Must match the id NotificationHelper.showPeriodNotification posted with.
        val notificationId = calendarId.hashCode()

        when (action) {
            "ACTION_YES" -> {
                // Используем корутину, чтобы не блокировать UI поток; goAsync keeps the broadcast
                // alive until the period start is saved and the notification removed.
                val pendingResult = goAsync()
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        val calendar = getCalendarById(context, calendarId)
                        // Only female calendars store a period start; others just get the
                        // notification removed.
                        if (calendar is FemaleCalendar) {
                            CalendarDataStorage.setFactualPeriodStart(
                                context = context,
                                calendar = calendar,
                                startDate = LocalDate.now(),
                                lengthDays = calendar.periodLength
                            )
                        }
                        // После того как данные пересчитаны, удаляем уведомление
                        notificationManager.cancel(notificationId)
                    } finally {
                        pendingResult.finish()
                    }
                }
            }
            "ACTION_NO" -> {
                // Просто убираем уведомление
                notificationManager.cancel(notificationId)
            }
        }
    }
}
