/*
 * Builds and posts three kinds of notifications: a yes/no prompt for one calendar, a reminder with
 * snooze and close actions, and an advance birthday notice. Each uses its own high-importance
 * channel. Every public method follows the same order: register its channel, return early if
 * POST_NOTIFICATIONS is not granted on API 33+, build PendingIntents, then post through
 * NotificationManagerCompat and print any SecurityException. Notification ids and request codes
 * are string hashCodes of calendar, reminder or date keys, so a repeated call for the same key
 * replaces the earlier notification. The yes/no buttons go to NotificationReceiver, which cancels
 * by calendarId.hashCode(), the same id posted here.
 */
package com.example.calendarapp.core.notifications

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.example.calendarapp.MainActivity
import com.example.calendarapp.R
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.data.getCalendarByIdBlocking
import java.time.LocalDate

object NotificationHelper {
    /**
     * Channel ids are stored by the system; renaming one creates a new channel and leaves the
     * user's settings on the old one.
     */
    private const val CHANNEL_ID = "female_calendar_channel"
    private const val REMINDER_CHANNEL_ID = "calendar_reminders_channel"
    private const val BIRTHDAY_CHANNEL_ID = "birthday_reminders_channel"

    fun showPeriodNotification(context: Context, calendarId: String) {
        // Creating a channel that already exists does not duplicate it, so calling this before
        // every notification is harmless.
        createNotificationChannel(context)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        }

        val calendar = getCalendarByIdBlocking(context, calendarId)
        // A failed lookup does not stop the notification; only the title falls back to a fixed
        // string.
        val calendarTitle = calendar?.title ?: "CalendarApp"

        // 1. Интент для кнопки "Да"
        val yesIntent = Intent(context, NotificationReceiver::class.java).apply {
            action = "ACTION_YES"
            putExtra("calendarId", calendarId)
            data = Uri.parse("app://yes_$calendarId") // Чтобы intent был уникальным
        }
        // Request codes 0 and 1 are the same for every calendar. The per-calendar data URI is what
        // keeps these PendingIntents apart, because Intent equality compares data but not extras.
        // Without the URI, FLAG_UPDATE_CURRENT would overwrite another calendar's button with this
        // calendarId.
        val yesPendingIntent = PendingIntent.getBroadcast(context, 0, yesIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // 2. Интент для кнопки "Нет"
        val noIntent = Intent(context, NotificationReceiver::class.java).apply {
            action = "ACTION_NO"
            putExtra("calendarId", calendarId)
            data = Uri.parse("app://no_$calendarId")
        }
        val noPendingIntent = PendingIntent.getBroadcast(context, 1, noIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val openAppIntent = Intent(context, MainActivity::class.java).apply {
            putExtra("calendarId", calendarId)
            // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TASK
            // finishes the existing task so MainActivity starts fresh.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        val openAppPendingIntent = PendingIntent.getActivity(
            context,
            2,
            openAppIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(calendarTitle)
            .setContentText("Месячные начались сегодня?")
            .setContentIntent(openAppPendingIntent)
            .setAutoCancel(true) // Удаляет уведомление при нажатии
            .addAction(R.drawable.ic_notification, "Да", yesPendingIntent)
            .addAction(R.drawable.ic_notification, "Нет", noPendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)

        with(NotificationManagerCompat.from(context)) {
            try {
                // Используем calendarId.hashCode(), чтобы у каждого календаря было своё уведомление
                val notificationId = calendarId.hashCode()
                notify(notificationId, builder.build())
            } catch (e: SecurityException) {
                // A SecurityException from notify is only printed; the notification is dropped and
                // the method returns normally.
                e.printStackTrace()
            }
        }
    }

    fun showReminderNotification(
        context: Context,
        calendarId: String,
        reminder: CalendarDataStorage.Reminder
    ) {
        createReminderNotificationChannel(context)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        }

        // If the reminder has no parseable start date, the open request points at today.
        val targetDate = CalendarDataStorage.reminderStartLocalDate(reminder) ?: LocalDate.now()
        val openIntent = Intent(context, MainActivity::class.java).apply {
            putReminderOpenRequest(
                request = ReminderOpenRequest(
                    requestId = System.nanoTime(),
                    calendarId = calendarId,
                    reminderId = reminder.id,
                    date = targetDate
                )
            )
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        // The request code hashes both ids, so different reminders normally get separate
        // PendingIntents. For the same reminder, FLAG_UPDATE_CURRENT replaces the extras with the
        // latest open request.
        val openPendingIntent = PendingIntent.getActivity(
            context,
            "reminder_open_${calendarId}_${reminder.id}".hashCode(),
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The key "calendarId|reminderId", for example "c1|r7", replaces an older notification for
        // the same reminder. It differs from the period prompt's id, which hashes calendarId
        // alone.
        val reminderNotificationId = "$calendarId|${reminder.id}".hashCode()
        val builder = NotificationCompat.Builder(context, REMINDER_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_small)
            .setContentTitle(reminder.title)
            .setContentIntent(openPendingIntent)
            .setAutoCancel(true)
            .addAction(
                R.drawable.ic_notification_small,
                "10 мин",
                reminderActionPendingIntent(context, calendarId, reminder.id, 10L)
            )
            .addAction(
                R.drawable.ic_notification_small,
                "1 час",
                reminderActionPendingIntent(context, calendarId, reminder.id, 60L)
            )
            .addAction(
                R.drawable.ic_notification_small,
                "1 день",
                reminderActionPendingIntent(context, calendarId, reminder.id, 24 * 60L)
            )
            .addAction(
                R.drawable.ic_notification_small,
                "Закрыть",
                reminderDismissPendingIntent(context, calendarId, reminder.id)
            )
            .setPriority(NotificationCompat.PRIORITY_HIGH)

        with(NotificationManagerCompat.from(context)) {
            try {
                notify(reminderNotificationId, builder.build())
            } catch (e: SecurityException) {
                e.printStackTrace()
            }
        }
    }

    fun showBirthdayNotification(
        context: Context,
        birthdayDate: LocalDate,
        names: List<String>,
        daysBefore: Int
    ) {
        // An empty name list returns before any channel or intent is created.
        if (names.isEmpty()) return

        createBirthdayNotificationChannel(context)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        }

        val openIntent = Intent(context, MainActivity::class.java).apply {
            // Birthday taps always open the calendar with id "base", whatever calendar the
            // birthday came from.
            putExtra("calendarId", "base")
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        // The key includes both the date and the lead time. Notices for the same birthday at, say,
        // 7 and 1 days before are therefore separate notifications, while a repeat for the same
        // pair replaces the earlier one.
        val notificationKey = "birthday|$birthdayDate|$daysBefore"
        val pendingIntent = PendingIntent.getActivity(
            context,
            "birthday_open|$birthdayDate|$daysBefore".hashCode(),
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // This picks the Russian plural form. 1 and 21 take the first branch; 11 fails the % 100
        // test and falls through. 2 and 22 take the second branch, but 12 is excluded by the
        // 12..14 range. 0, 5–20 and 25 reach else. A negative value gives a negative remainder and
        // also reaches else.
        val dayWord = when {
            daysBefore % 10 == 1 && daysBefore % 100 != 11 -> "день"
            daysBefore % 10 in 2..4 && daysBefore % 100 !in 12..14 -> "дня"
            else -> "дней"
        }
        val contentText = names.joinToString(", ")
        val builder = NotificationCompat.Builder(context, BIRTHDAY_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_small)
            .setContentTitle("День рождения через $daysBefore $dayWord")
            .setContentText(contentText)
            .setStyle(NotificationCompat.BigTextStyle().bigText(contentText))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)

        with(NotificationManagerCompat.from(context)) {
            try {
                notify(notificationKey.hashCode(), builder.build())
            } catch (e: SecurityException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The data URI and request code both include minutes, so the three snooze buttons of one
     * reminder stay distinct and never overwrite each other's minutes extra.
     */
    private fun reminderActionPendingIntent(
        context: Context,
        calendarId: String,
        reminderId: String,
        minutes: Long
    ): PendingIntent {
        val intent = Intent(context, ReminderReceiver::class.java).apply {
            action = ACTION_REMINDER_SNOOZE
            putExtra("calendarId", calendarId)
            putExtra("reminderId", reminderId)
            putExtra("minutes", minutes)
            // Even if two request-code hashes collide, differing data URIs keep the intents
            // unequal, so neither PendingIntent replaces the other.
            data = Uri.parse("calendarapp-reminder://snooze/$calendarId/$reminderId/$minutes")
        }
        return PendingIntent.getBroadcast(
            context,
            "reminder_snooze_${calendarId}_${reminderId}_$minutes".hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * This follows the snooze pattern with a separate URI path and request-code prefix, so dismiss
     * never shares a PendingIntent with a snooze button.
     */
    private fun reminderDismissPendingIntent(
        context: Context,
        calendarId: String,
        reminderId: String
    ): PendingIntent {
        val intent = Intent(context, ReminderReceiver::class.java).apply {
            action = ACTION_REMINDER_DISMISS
            putExtra("calendarId", calendarId)
            putExtra("reminderId", reminderId)
            data = Uri.parse("calendarapp-reminder://dismiss/$calendarId/$reminderId")
        }
        return PendingIntent.getBroadcast(
            context,
            "reminder_dismiss_${calendarId}_$reminderId".hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun createNotificationChannel(context: Context) {
        val name = "Женский календарь"
        val descriptionText = "Уведомления о расчётных днях месячных"
        // Importance is fixed when the channel is first created. Changing it here later has no
        // effect on installs that already have the channel.
        val importance = NotificationManager.IMPORTANCE_HIGH
        val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
            description = descriptionText
        }
        val notificationManager = context.getSystemService(NotificationManager::class.java)
        // If the service lookup returns null, the channel is silently not created and the later
        // notify call proceeds anyway.
        notificationManager?.createNotificationChannel(channel)
    }

    private fun createReminderNotificationChannel(context: Context) {
        val channel = NotificationChannel(
            REMINDER_CHANNEL_ID,
            "Напоминания",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Напоминания календарей"
        }
        val notificationManager = context.getSystemService(NotificationManager::class.java)
        notificationManager?.createNotificationChannel(channel)
    }

    private fun createBirthdayNotificationChannel(context: Context) {
        val channel = NotificationChannel(
            BIRTHDAY_CHANNEL_ID,
            "Дни рождения",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Заблаговременные напоминания о днях рождения"
        }
        val notificationManager = context.getSystemService(NotificationManager::class.java)
        notificationManager?.createNotificationChannel(channel)
    }
}
