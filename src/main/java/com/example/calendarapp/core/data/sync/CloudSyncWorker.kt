/*
 * Runs a cloud sync as a WorkManager job on a coroutine.
 */
package com.example.calendarapp.core.data.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class CloudSyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    /**
     * A false sync result yields retry, so WorkManager reschedules this job instead of marking it
     * failed.
     */
    override suspend fun doWork(): Result =
        if (CloudSyncManager.sync(applicationContext)) Result.success() else Result.retry()
}
