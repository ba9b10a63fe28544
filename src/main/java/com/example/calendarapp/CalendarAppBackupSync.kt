/*
 * Syncs reminder schedules first, then automatic backups, in sequence within the calling
 * coroutine.
 */
package com.example.calendarapp

import android.content.Context

internal suspend fun syncRemindersAndBackups(context: Context) {
    com.example.calendarapp.core.notifications.ReminderScheduler.syncAll(context)
    com.example.calendarapp.core.data.backup.AutoBackupManager.sync(context)
}
