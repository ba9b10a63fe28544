/*
 * Starts a sync on the application context when sync status reports enabled.
 */
package com.example.calendarapp.core.data.sync

import android.content.Context

internal suspend fun setEditingGuardWork(context: Context) { if (CloudSyncManager.status.value.enabled) CloudSyncManager.sync(context.applicationContext) }
