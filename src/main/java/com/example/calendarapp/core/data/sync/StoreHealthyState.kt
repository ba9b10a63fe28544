/*
 * Writes the given state straight to the store without taking a lock or updating the status.
 */
package com.example.calendarapp.core.data.sync

import android.content.Context

internal suspend fun CloudSyncManager.persistState(context: Context, healthy: SyncLocalState) {
    store(context).write(healthy)
}
