/*
 * Reads the stored sync state inside onIoLocked and publishes it while keeping the current status
 * message, then calls refreshRestored. After that it syncs if the user is signed in and sync is
 * enabled. handleError receives any exception from either step.
 */
package com.example.calendarapp.core.data.sync

import android.content.Context
import com.example.calendarapp.core.data.backup.BackupDataCoordinator

internal suspend fun CloudSyncManager.onSettingsOpenedWork(signedIn: Boolean, context: Context) {
    try {
        onIoLocked {
            val state = BackupDataCoordinator.exclusive {
                store(context).read()
            }
            update(state, status.value.message)
            refreshRestored(context)
        }
        // This runs after the onIoLocked block has finished, so the reload is complete before the
        // sync starts.
        if (signedIn && status.value.enabled) sync(context)
    } catch (e: Exception) {
        handleError(e)
    }
}
