/*
 * Works out the delay until the next occurrence of a clock time and hands jobs to WorkManager
 * under fixed unique names. The suspending overload reads the saved time and delegates to the
 * plain one, which queues a one-time NotificationWorker carrying the calendar id. syncDailyCheck
 * checks female calendars' push settings and then either schedules or cancels the single daily
 * DailyCheckWorker job, so that job reflects settings as of the last call.
 */
package com.example.calendarapp.core.notifications

import android.content.Context
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.example.calendarapp.core.data.AppSettingsPrefs
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.data.loadCalendars
import com.example.calendarapp.core.models_calendar.FemaleCalendar
import java.time.Duration
import java.time.LocalDateTime
import java.time.LocalTime
import java.util.concurrent.TimeUnit

object NotificationScheduler {
    
    // Schedules the period notification at the user's configured notification time
    suspend fun scheduleNotification(context: Context, calendarId: String) {
        // The saved time is passed explicitly because the overload's default is
        // DEFAULT_FEMALE_NOTIFICATION_TIME, not the stored setting.
        val targetTime = AppSettingsPrefs.getFemaleNotificationTime(context)
        scheduleNotification(context, calendarId, targetTime)
    }
    
    fun scheduleNotification(
        context: Context,
        calendarId: String,
        targetTime: LocalTime = AppSettingsPrefs.DEFAULT_FEMALE_NOTIFICATION_TIME
    ) {
        val now = LocalDateTime.now()
        // Hour and minute come from targetTime and seconds are zeroed, while the date stays
        // today's.
        val targetDateTime = now
            .withHour(targetTime.hour)
            .withMinute(targetTime.minute)
            .withSecond(0)
        
        // Example: now 21:30 with target 20:00 gives tomorrow 20:00 and a 1350-minute delay; at
        // exactly the target time isAfter is false and the delay is 0.
        val finalTargetTime = if (now.isAfter(targetDateTime)) {
            targetDateTime.plusDays(1) // Already past today's target — schedule for tomorrow
        } else {
            targetDateTime
        }
        
        // toMinutes truncates, so 75 seconds left becomes 1 minute and the job can start just
        // before the target.
        val initialDelayMinutes = Duration.between(now, finalTargetTime).toMinutes()
        
        val inputData = Data.Builder()
            .putString("calendarId", calendarId)
            .build()
        
        val workRequest = OneTimeWorkRequestBuilder<NotificationWorker>()
            .setInitialDelay(initialDelayMinutes, TimeUnit.MINUTES)
            .setInputData(inputData)
            .build()
        
        // Replace any previous scheduled notification for this calendar
        val workManager = WorkManager.getInstance(context)
        // Each calendar has its own name, so each keeps at most one pending job; the request runs
        // once, and a later day needs another call.
        workManager.enqueueUniqueWork(
            "notification_$calendarId",
            ExistingWorkPolicy.REPLACE,
            workRequest
        )
    }

    // Schedules the daily check at targetTime — runs once per day
    fun scheduleDailyCheck(context: Context, targetTime: LocalTime = AppSettingsPrefs.DEFAULT_FEMALE_NOTIFICATION_TIME) {
        // Same logic as daily notification
        val now = LocalDateTime.now()
        val targetDateTime = now
            .withHour(targetTime.hour)
            .withMinute(targetTime.minute)
            .withSecond(0)
        
        // This is the same next-occurrence rule as scheduleNotification, and it sets only the
        // first run; later runs follow the one-day period.
        val finalTargetTime = if (now.isAfter(targetDateTime)) {
            targetDateTime.plusDays(1)
        } else {
            targetDateTime
        }
        
        val initialDelayMinutes = Duration.between(now, finalTargetTime).toMinutes()
        
        // Periodic — runs every day
        val workRequest = PeriodicWorkRequestBuilder<DailyCheckWorker>(1, TimeUnit.DAYS)
            .setInitialDelay(initialDelayMinutes, TimeUnit.MINUTES)
            .build()
        
        val workManager = WorkManager.getInstance(context)
        // UPDATE changes an already queued daily_check_worker instead of adding a second one;
        // cancelDailyCheck relies on the same name.
        workManager.enqueueUniquePeriodicWork(
            "daily_check_worker",
            ExistingPeriodicWorkPolicy.UPDATE,
            workRequest
        )
    }
    
    // Cancels the daily check — called when all push notifications are turned off
    fun cancelDailyCheck(context: Context) {
        val workManager = WorkManager.getInstance(context)
        workManager.cancelUniqueWork("daily_check_worker")
    }
    
    suspend fun syncDailyCheck(context: Context) {
        val femaleCalendars = loadCalendars(context).filterIsInstance<FemaleCalendar>()
        // any stops at the first calendar with menstruation push enabled and reads only the first
        // flag of the pair; no female calendars means the check is cancelled.
        val hasPushEnabled = femaleCalendars.any { calendar ->
            val (isPushMenstruationEnabled, _) = CalendarDataStorage.getPushConfirmSettings(
                context = context,
                calendarId = calendar.id
            )
            isPushMenstruationEnabled
        }

        if (hasPushEnabled) {
            val targetTime = AppSettingsPrefs.getFemaleNotificationTime(context)
            scheduleDailyCheck(context, targetTime)
        } else {
            cancelDailyCheck(context)
        }
    }
}
