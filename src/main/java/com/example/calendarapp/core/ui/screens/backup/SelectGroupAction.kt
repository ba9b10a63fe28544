/*
 * Applies the choice of an existing sync group through CloudSyncManager, storing it in the setup
 * state on success or showing the manager's status message on failure, and always clears the
 * pending group and running flag.
 */
package com.example.calendarapp.core.ui.screens.backup

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.calendarapp.core.data.sync.CloudSyncManager
import com.example.calendarapp.core.data.sync.SyncGroupInfo

import java.util.concurrent.CancellationException

internal suspend fun selectGroupAction(
    context: Context,
    group: SyncGroupInfo,
    setup: MutableState<SyncSetupState>,
    message: MutableState<String?>,
    pendingGroup: MutableState<SyncGroupInfo?>,
    actionRunning: MutableState<Boolean>
) {
    try {
        if (CloudSyncManager.selectExistingGroup(context, group, null)) {
            setup.value = setup.value.select(group)
            message.value = null
        } else {
            message.value = CloudSyncManager.status.value.message
        }
    } catch (error: Exception) {
        // Cancellation is rethrown so the coroutine stops; any other exception becomes the shown
        // message, with fallback text when it has none.
        if (error is CancellationException) throw error
        message.value = error.message ?: "Не удалось выбрать синхронизацию."
    } finally {
        pendingGroup.value = null
        actionRunning.value = false
    }
}
