/*
 * Under the shared daily mutex, checks the setting and the existing archives, and creates a backup
 * only when auto backup is on and no archive is dated today. A Failed result becomes an
 * IllegalStateException, so callers see failure as a thrown exception.
 */
package com.example.calendarapp.core.data.backup

import android.content.Context
import com.example.calendarapp.core.data.AppSettingsPrefs
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

/**
 * Creates a daily automatic backup if enabled and none exists yet for the current calendar day.
 */
class EnsureDailyBackupAction(
    private val context: Context,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Holding the lock across both the check and the create stops two calls from each finding
        // no backup and each writing one.
        AutoBackupManager.dailyMutex.withLock {
            if (!AppSettingsPrefs.getAutoBackupEnabled(context)) return@withLock

            // Days are compared in the system default zone, so an archive made at 23:30 local time
            // counts for that local date.
            val today = LocalDate.now()
            val hasTodayBackup = AutoBackupManager.listDailyBackups(context)
                .any { archive ->
                    Instant.ofEpochMilli(archive.createdAtMillis)
                        .atZone(ZoneId.systemDefault())
                        .toLocalDate() == today
                }
            if (hasTodayBackup) return@withLock

            when (val result = AutoBackupManager.createDailyBackup(context)) {
                is BackupExportResult.Failed -> {
                    throw IllegalStateException(result.message.toString())
                }
                else -> Unit
            }
        }
    }
}
