/*
 * A WorkManager job that shows the period notification for the calendar id in its input data.
 */
package com.example.calendarapp.core.notifications

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class NotificationWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {
    
    override suspend fun doWork(): Result {
        // A missing id fails the job with no notification; otherwise it reports success after
        // showing one.
        val calendarId = inputData.getString("calendarId") ?: return Result.failure()
        
        NotificationHelper.showPeriodNotification(applicationContext, calendarId)
        
        return Result.success()
    }
}
