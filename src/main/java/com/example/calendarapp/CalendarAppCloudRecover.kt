/*
 * Hands cloud sync recovery to CloudSyncManager for this context.
 */
package com.example.calendarapp

import android.content.Context

internal suspend fun recoverCloudSync(context: Context) {
    com.example.calendarapp.core.data.sync.CloudSyncManager.recover(context)
}
