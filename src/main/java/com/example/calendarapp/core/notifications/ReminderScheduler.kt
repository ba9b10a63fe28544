/*
 * Turns stored calendar reminders into wake-up alarms that broadcast to ReminderReceiver, and
 * removes those alarms and their notifications again. Each alarm request code and each
 * notification id is the hash of "calendarId|reminderId", so scheduling, cancelling and dismissing
 * must all be given the same pair. scheduleReminder always cancels before it sets an alarm, so
 * calling it again replaces the alarm rather than adding one. syncAll applies this to every stored
 * reminder, and snoozeReminder either re-arms one occurrence or rewrites a one-off reminder before
 * rescheduling it.
 */
package com.example.calendarapp.core.notifications

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.data.loadCalendars
import java.time.LocalDateTime
import java.time.ZoneId

object ReminderScheduler {
    fun scheduleReminder(
        context: Context,
        calendarId: String,
        reminder: CalendarDataStorage.Reminder,
        snoozedUntil: LocalDateTime? = null
    ) {
        val appContext = context.applicationContext
        // Because the cancel comes first, a reminder with no next trigger ends up with no alarm,
        // and a repeated call never leaves a stale one behind.
        cancelReminder(appContext, calendarId, reminder.id)
        // A snooze time wins over the stored schedule; with neither, the method returns after the
        // cancel above.
        val triggerAt = snoozedUntil ?: CalendarDataStorage.nextReminderTriggerDateTime(reminder) ?: return
        // The local time is read in the device's current zone, so after a zone change the alarm
        // keeps its old instant until it is scheduled again.
        val triggerAtMillis = triggerAt.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val alarmManager = appContext.getSystemService(AlarmManager::class.java) ?: return
        // The snoozed flag travels only in the extras, while the request code and data URI stay
        // the same, so cancelReminder still matches a snoozed alarm.
        val pendingIntent = reminderPendingIntent(appContext, calendarId, reminder.id, snoozedUntil != null)
        // Exact alarms only where the platform grants them; otherwise fall back to an inexact alarm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && alarmManager.canScheduleExactAlarms()) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent)
            return
        }
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent)
    }

    fun cancelReminder(context: Context, calendarId: String, reminderId: String) {
        val appContext = context.applicationContext
        val alarmManager = appContext.getSystemService(AlarmManager::class.java) ?: return
        val pendingIntent = reminderPendingIntent(appContext, calendarId, reminderId)
        alarmManager.cancel(pendingIntent)
        // Cancelling the PendingIntent itself as well means a later lookup builds a fresh one.
        pendingIntent.cancel()
    }

    /**
     * Equal ids give an equal request code and data URI, which is how cancelReminder finds the
     * alarm that scheduleReminder set; FLAG_UPDATE_CURRENT refreshes the extras of a matching
     * intent.
     */
    private fun reminderPendingIntent(
        context: Context,
        calendarId: String,
        reminderId: String,
        snoozed: Boolean = false
    ): PendingIntent = PendingIntent.getBroadcast(
        context,
        "$calendarId|$reminderId".hashCode(),
        Intent(context, ReminderReceiver::class.java).apply {
            action = ACTION_REMINDER_ALARM
            putExtra("calendarId", calendarId)
            putExtra("reminderId", reminderId)
            putExtra("snoozed", snoozed)
            // Ensure distinct PendingIntents per reminder.
            data = Uri.parse("calendarapp-reminder://alarm/$calendarId/$reminderId")
        },
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

    suspend fun syncAll(context: Context) {
        val appContext = context.applicationContext
        val calendars = loadCalendars(appContext)
        for (calendar in calendars) {
            val reminders = CalendarDataStorage.getReminders(appContext, calendar.id)
            for (reminder in reminders) {
                // Each call cancels before it sets, so repeated syncs leave one alarm per
                // reminder.
                scheduleReminder(appContext, calendar.id, reminder)
            }
        }
    }

    suspend fun snoozeReminder(context: Context, calendarId: String, reminderId: String, minutes: Long) {
        val appContext = context.applicationContext
        val reminder = CalendarDataStorage.getReminder(appContext, calendarId, reminderId) ?: return
        // A zero or negative count is raised to one, so minutes = 0 snoozes until now plus 1
        // minute.
        val snoozeTime = LocalDateTime.now().plusMinutes(minutes.coerceAtLeast(1))
        // A repeating reminder keeps its stored start and time: only this occurrence comes again,
        // through a one-off alarm that the receiver shows; it then schedules the next occurrence.
        if (CalendarDataStorage.ReminderRepeatMode.fromStorage(reminder.repeatMode) != CalendarDataStorage.ReminderRepeatMode.NONE) {
            scheduleReminder(appContext, calendarId, reminder, snoozeTime)
            cancelNotification(appContext, calendarId, reminderId)
            return
        }
        // A one-off reminder is moved to the snooze moment: a 10-minute snooze at 23:55 gives the
        // next day's date and the time 00:05, and an end date before that day is moved up to it.
        val newDate = snoozeTime.toLocalDate()
        val existingEnd = CalendarDataStorage.reminderEndLocalDate(reminder)
        val updated = reminder.copy(
            initialDate = newDate.toString(),
            time = String.format("%02d:%02d", snoozeTime.hour, snoozeTime.minute),
            enabled = true,
            endDate = if (existingEnd != null && existingEnd.isBefore(newDate)) newDate.toString() else reminder.endDate,
            updatedAt = System.currentTimeMillis()
        )
        val persisted = CalendarDataStorage.upsertReminder(appContext, calendarId, updated)
        // The alarm goes at the snooze time itself, not at the stored time less the advance.
        scheduleReminder(appContext, calendarId, persisted, snoozeTime)
        // The shown notification uses the same hashed id as the alarm's request code.
        cancelNotification(appContext, calendarId, reminderId)
    }

    fun dismissReminderNotification(context: Context, calendarId: String, reminderId: String) {
        val appContext = context.applicationContext
        cancelNotification(appContext, calendarId, reminderId)
    }

    private fun cancelNotification(context: Context, calendarId: String, reminderId: String) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        manager.cancel("$calendarId|$reminderId".hashCode())
    }
}
