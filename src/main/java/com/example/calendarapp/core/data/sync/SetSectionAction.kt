/*
 * Runs the section toggle inside BackupDataCoordinator.exclusive. If sync is enabled it then runs
 * CloudSyncManager.perform, and any Exception from either step goes to handleError.
 */
package com.example.calendarapp.core.data.sync

import android.content.Context

import com.example.calendarapp.core.data.backup.BackupDataCoordinator

internal suspend fun setSectionWork(context: Context, enabled: Boolean, section: SyncSection, useCloud: Boolean) {
    try {
        BackupDataCoordinator.exclusive { applySectionChange(context, enabled, section, useCloud) }
        // This runs only after the exclusive block has returned, so perform is never called from
        // inside it.
        if (CloudSyncManager.status.value.enabled) CloudSyncManager.perform(context)
    } catch (error: Exception) { CloudSyncManager.handleError(error) }
}
