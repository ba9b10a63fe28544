/*
 * Periodic WorkManager job that exits successfully without doing anything when auto backup is
 * disabled; otherwise it runs rolling backup maintenance and asks WorkManager to retry when that
 * maintenance reports failure.
 */
package com.example.calendarapp.core.data.backup

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.example.calendarapp.core.data.AppSettingsPrefs

/**
 * Runs rolling backup maintenance when auto backup is enabled.
 */
class AutoBackupWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val appContext = applicationContext

        if (!AppSettingsPrefs.getAutoBackupEnabled(appContext)) {
            return Result.success()
        }

        return if (!RollingBackupManager.runMaintenance(appContext)) Result.retry() else Result.success()
    }
}
