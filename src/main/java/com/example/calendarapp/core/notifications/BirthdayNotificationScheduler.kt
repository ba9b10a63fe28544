/*
 * Schedules a daily background run of BirthdayNotificationWorker that aims at 09:00 local time,
 * driven by the birthday reminder lead days stored in app settings. sync reads those lead days
 * first. An empty set cancels both the periodic job and the immediate job. Otherwise it can
 * enqueue a one-off run right away, then enqueues a one-day periodic job whose first run lands on
 * the next 09:00. Both jobs use unique WorkManager names, so repeated calls do not pile up copies.
 */
package com.example.calendarapp.core.notifications

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.example.calendarapp.core.data.AppSettingsPrefs
import java.time.Duration
import java.time.LocalDateTime
import java.time.LocalTime
import java.util.concurrent.TimeUnit

/* Планирует ежедневную проверку дней рождения и при необходимости отправляет уведомления. */
object BirthdayNotificationScheduler {
    private const val UNIQUE_WORK_NAME = "birthday_notification_daily_check"
    /**
     * Only the first periodic run is aimed at this time; later runs follow the one-day interval.
     */
    private val targetTime: LocalTime = LocalTime.of(9, 0)

    suspend fun sync(context: Context, runImmediately: Boolean = false) {
        val leadDays = AppSettingsPrefs.getBirthdayReminderLeadDays(context)
        if (leadDays.isEmpty()) {
            // An empty set means reminders are off, so both unique names are cancelled and no
            // pending run can fire.
            WorkManager.getInstance(context).cancelUniqueWork(UNIQUE_WORK_NAME)
            WorkManager.getInstance(context).cancelUniqueWork("${UNIQUE_WORK_NAME}_now")
            return
        }

        if (runImmediately) {
            val oneTime = OneTimeWorkRequestBuilder<BirthdayNotificationWorker>().build()
            WorkManager.getInstance(context).enqueueUniqueWork(
                "${UNIQUE_WORK_NAME}_now",
                ExistingWorkPolicy.REPLACE,
                oneTime
            )
        }

        val now = LocalDateTime.now()
        var firstRun = now
            .withHour(targetTime.hour)
            .withMinute(targetTime.minute)
            .withSecond(0)
            .withNano(0)
        // Moves to tomorrow if 09:00 today has passed or is exactly now; for example, now 10:30
        // gives tomorrow 09:00, which is a delay of 1350 minutes.
        if (!firstRun.isAfter(now)) firstRun = firstRun.plusDays(1)
        // toMinutes truncates, and the floor of 1 keeps the delay positive when 09:00 is less than
        // a minute away.
        val initialDelay = Duration.between(now, firstRun).toMinutes().coerceAtLeast(1)

        val work = PeriodicWorkRequestBuilder<BirthdayNotificationWorker>(1, TimeUnit.DAYS)
            .setInitialDelay(initialDelay, TimeUnit.MINUTES)
            .build()

        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            UNIQUE_WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            work
        )
    }
}
