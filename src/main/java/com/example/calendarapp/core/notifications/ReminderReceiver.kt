package com.example.calendarapp.core.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.example.calendarapp.core.data.CalendarDataStorage
import java.time.LocalDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Receives reminder alarm, snooze and dismiss broadcasts.
 *
 * On a due alarm this re-reads the reminder from storage, shows the notification if it is due,
 * then either reschedules (repeating) or disables the non-repeating reminder.
 * It also re-syncs all reminders on boot, time/timezone changes, package replacement
 * and explicit reschedule requests.
 */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val safeIntent = intent ?: return
        val action = safeIntent.action ?: return
        // goAsync keeps the broadcast alive while storage and scheduling run on the IO dispatcher;
        // finish must be reached on every path, hence the finally.
        val pendingResult = goAsync()

        CoroutineScope(Dispatchers.IO).launch {
            try {
                when (action) {
                    ACTION_REMINDER_ALARM -> handleReminderAlarm(context, safeIntent)
                    ACTION_REMINDER_SNOOZE -> handleReminderSnooze(context, safeIntent)
                    ACTION_REMINDER_DISMISS -> handleReminderDismiss(context, safeIntent)
                    // Boot, clock, timezone and package-replacement broadcasts all resync every
                    // reminder from storage.
                    Intent.ACTION_BOOT_COMPLETED,
                    Intent.ACTION_TIME_CHANGED,
                    Intent.ACTION_TIMEZONE_CHANGED,
                    ACTION_REMINDERS_RESCHEDULE,
                    Intent.ACTION_MY_PACKAGE_REPLACED -> ReminderScheduler.syncAll(context)
                }
            } finally {
                pendingResult.finish()
            }
        }
    }

    /**
     * Storage is re-read rather than trusting the intent, so a reminder deleted or disabled after
     * scheduling shows nothing and is never rescheduled.
     */
    private suspend fun handleReminderAlarm(context: Context, intent: Intent) {
        val calendarId = intent.getStringExtra("calendarId") ?: return
        val reminderId = intent.getStringExtra("reminderId") ?: return
        val reminder = CalendarDataStorage.getReminder(context, calendarId, reminderId) ?: return
        if (!reminder.enabled) return

        // The due window is one minute either side of now, so an alarm delivered slightly early or
        // late still shows; a trigger more than a minute ahead is skipped, while a one-shot
        // reminder whose trigger has already passed, or a snoozed occurrence, still shows.
        val repeatMode = CalendarDataStorage.ReminderRepeatMode.fromStorage(reminder.repeatMode)
        val searchStart = LocalDateTime.now().minusMinutes(1)
        val dueTime = CalendarDataStorage.nextReminderTriggerDateTime(reminder, searchStart)
        if (intent.getBooleanExtra("snoozed", false) ||
            (dueTime != null && !dueTime.isAfter(LocalDateTime.now().plusMinutes(1))) ||
            (dueTime == null && repeatMode == CalendarDataStorage.ReminderRepeatMode.NONE)
        ) {
            NotificationHelper.showReminderNotification(context, calendarId, reminder)
        }

        // Reschedule and disable both run even when nothing was shown, so a repeating reminder
        // always gets its next alarm and a one-shot one is always turned off.
        if (repeatMode != CalendarDataStorage.ReminderRepeatMode.NONE) {
            ReminderScheduler.scheduleReminder(context, calendarId, reminder)
        } else {
            CalendarDataStorage.setReminderEnabled(context, calendarId, reminder.id, false)
        }
    }

    private suspend fun handleReminderSnooze(context: Context, intent: Intent) {
        val calendarId = intent.getStringExtra("calendarId") ?: return
        val reminderId = intent.getStringExtra("reminderId") ?: return
        // A missing minutes extra arrives as 0 and is passed on unchanged.
        val minutes = intent.getLongExtra("minutes", 0L)
        ReminderScheduler.snoozeReminder(context, calendarId, reminderId, minutes)
    }

    private fun handleReminderDismiss(context: Context, intent: Intent) {
        val calendarId = intent.getStringExtra("calendarId") ?: return
        val reminderId = intent.getStringExtra("reminderId") ?: return
        ReminderScheduler.dismissReminderNotification(context, calendarId, reminderId)
    }
}
