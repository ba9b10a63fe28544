/*
 * Starts a sync with the application context, but only while the current status reports sync as
 * enabled.
 */
package com.example.calendarapp.core.data.sync

import android.content.Context

internal suspend fun CloudSyncManager.onForegroundWork(context: Context) {
    if (status.value.enabled) sync(context.applicationContext)
}
