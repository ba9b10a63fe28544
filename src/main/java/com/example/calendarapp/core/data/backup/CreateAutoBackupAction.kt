package com.example.calendarapp.core.data.backup

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

/**
 * Creates one automatic backup while holding the daily backup lock.
 */
class CreateAutoBackupAction(
    private val context: Context,
) {
    suspend operator fun invoke(scope: CoroutineScope): BackupExportResult {
        // Holds the shared daily mutex so this call never overlaps EnsureDailyBackupAction's
        // check-then-create sequence; scope is not used.
        return AutoBackupManager.dailyMutex.withLock {
            AutoBackupManager.createDailyBackup(context)
        }
    }
}
