/*
 * Runs sync recovery under the backup coordinator's exclusive section and publishes the resulting
 * status; a failure blocks local storage, and notifications are refreshed only after data was
 * applied.
 */
package com.example.calendarapp.core.data.sync

import android.content.Context
import com.example.calendarapp.core.data.backup.BackupDataCoordinator
import java.util.concurrent.CancellationException

internal suspend fun CloudSyncManager.recoverWork(context: Context) {
    val data = AndroidSyncData(context)
    BackupDataCoordinator.exclusive {
        // Cleared first so that a block left by an earlier failure does not stop the refresh below
        // after a successful recovery.
        BackupDataCoordinator.storageBlockedReason = null
        try {
            val store = store(context)
            SyncTransaction(store, data).recover().also {
                update(it, if (it.enabled) "Готово к синхронизации" else "Синхронизация выключена")
            }
        } catch (e: Exception) {
            // Cancellation propagates instead of being turned into a storage block.
            if (e is CancellationException) throw e
            // A failed recovery blocks local storage until the user retries the sync
            BackupDataCoordinator.storageBlockedReason = "Не удалось завершить обновление данных из облака. Откройте синхронизацию и повторите."
            mutableStatus.value = CloudSyncStatus(
                message = requireNotNull(BackupDataCoordinator.storageBlockedReason),
                storageBlocked = true
            )
        }
    }
    // Runs outside the exclusive section and is skipped when nothing was applied or recovery
    // failed.
    if (!data.didApply || BackupDataCoordinator.storageBlockedReason != null) return
    try {
        data.refreshNotifications()
    } catch (e: Exception) {
        handleError(e)
    }
}
