/*
 * Runs backup maintenance as a background WorkManager job, and asks WorkManager to retry later
 * whenever runMaintenance returns false.
 */
package com.example.calendarapp.core.data.backup

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class RollingBackupWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result =
        if (RollingBackupManager.runMaintenance(applicationContext)) Result.success() else Result.retry()
}
