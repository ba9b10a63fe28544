/*
 * Runs a loop that tries a sync once a minute.
 */
package com.example.calendarapp.core.data.sync

import android.content.Context

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * The delay comes first, so the first attempt is a minute after start. Each attempt also needs the
 * app in the foreground and sync enabled.
 */
internal suspend fun periodicCloudSync(scope: CoroutineScope, app: Context) { while (scope.isActive) { delay(60_000L); if (CloudSyncManager.foreground && CloudSyncManager.status.value.enabled) CloudSyncManager.sync(app) } }
