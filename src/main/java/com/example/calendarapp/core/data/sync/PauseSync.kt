/*
 * Turns sync off by writing the stored state back with enabled set to false. It then publishes
 * that state with a paused message.
 */
package com.example.calendarapp.core.data.sync

import android.content.Context
import com.example.calendarapp.core.data.backup.BackupDataCoordinator

internal suspend fun CloudSyncManager.pauseWork(context: Context) {
    // The read and the write share one exclusive block, so the copy is built from the state that
    // was just read.
    BackupDataCoordinator.exclusive {
        val store = store(context)
        val state = store.read().copy(
            enabled = false
        )

        store.write(state)

        update(
            state,
            "Синхронизация приостановлена. Данные сохранены."
        )
    }
}
