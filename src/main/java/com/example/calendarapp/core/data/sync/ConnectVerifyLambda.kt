/*
 * Connects sync and reports success: it shows a checking status, verifies group access to get the
 * account, binds it through ConnectSaveLambda, then returns the result of a sync.
 */
package com.example.calendarapp.core.data.sync

import android.content.Context

import com.example.calendarapp.core.data.backup.BackupDataCoordinator

internal class ConnectVerifyLambda(
    private val context: Context,
    private val password: String?
) : suspend () -> Boolean {
    override suspend fun invoke(): Boolean {
        try {
            CloudSyncManager.mutableStatus.value = CloudSyncManager.status.value.copy(
                running = true,
                message = "Проверяем подключение…",
                progress = SyncProgress(SyncStage.Account)
            )
            val account = CloudSyncManager.verifyGroupAccess(context, password)
            // Binding the account happens under the backup lock so it cannot race a restore.
            BackupDataCoordinator.exclusive(ConnectSaveLambda(context, account, password))
            return CloudSyncManager.perform(context)
        } catch (error: Exception) {
            CloudSyncManager.handleError(error)
            return false
        }
    }
}
