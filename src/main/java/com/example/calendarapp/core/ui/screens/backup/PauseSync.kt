/*
 * Pauses cloud sync through the shared manager, using the caller's context.
 */
package com.example.calendarapp.core.ui.screens.backup

import android.content.Context

import com.example.calendarapp.core.data.sync.CloudSyncManager

internal suspend fun pauseSync(context: Context) {
    CloudSyncManager.pause(context)
}
