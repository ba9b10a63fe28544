/*
 * Runs the sync action: with addingNew it creates a group, merges it into the list, records it as
 * created and starts it; otherwise it syncs when sync is enabled or starts the configured group.
 * On success the message is cleared; on failure the manager's status message is shown. The setup
 * is marked synced only for a success no older than this call, and the running flag is reset in
 * every outcome.
 */
package com.example.calendarapp.core.ui.screens.backup

import android.content.Context

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.example.calendarapp.core.data.sync.CloudSyncManager
import com.example.calendarapp.core.data.sync.CloudSyncStatus
import com.example.calendarapp.core.data.sync.SyncGroupInfo
import com.example.calendarapp.core.data.sync.SyncSection

import java.util.concurrent.CancellationException

internal suspend fun syncGroupAction(
    scrollState: ScrollState,
    selectedGroup: SyncGroupInfo?,
    addingNew: Boolean,
    context: Context,
    found: List<SyncGroupInfo>,
    requestRevision: Long,
    newGroupName: MutableState<String>,
    newGroupPassword: MutableState<String>,
    draftExcludedSections: MutableState<Set<SyncSection>>,
    groups: MutableState<List<SyncGroupInfo>>,
    setup: MutableState<SyncSetupState>,
    message: MutableState<String?>,
    syncStatus: State<CloudSyncStatus>,
    actionRunning: MutableState<Boolean>
) {
    try {
        scrollState.animateScrollTo(0)
        var syncedGroupId = selectedGroup?.id
        val syncStartedAt = System.currentTimeMillis()
        // A null from createNewGroup skips both also and let, so success falls back to false and
        // neither groups nor setup change.
        val success = if (addingNew) {
            CloudSyncManager.createNewGroup(
                context,
                newGroupName.value,
                newGroupPassword.value,
                draftExcludedSections.value,
                found.isEmpty()
            )?.also { info ->
                groups.value = (found + info).distinctBy { it.id }
                setup.value = setup.value.created(info, requestRevision)
                syncedGroupId = info.id
            }?.let {
                CloudSyncManager.startConfiguredGroup(context)
            } ?: false
        } else {
            if (syncStatus.value.enabled) {
                CloudSyncManager.sync(context)
            } else {
                CloudSyncManager.startConfiguredGroup(context)
            }
        }
        message.value = if (success) null else CloudSyncManager.status.value.message
        // Only mark the group as synced if a successful sync finished after this action started.
        if (success && syncedGroupId != null) {
            // Example: if the action started at 1000, a lastSuccess of 900 from an earlier run is
            // ignored, while 1200 marks syncedGroupId as synced.
            CloudSyncManager.status.value.lastSuccess
                ?.takeIf { it >= syncStartedAt }
                ?.let {
                    setup.value = setup.value.synced(syncedGroupId, requestRevision)
                }
        }
    } catch (error: Exception) {
        // Cancellation is rethrown so the coroutine is not treated as a failed sync.
        if (error is CancellationException) throw error
        message.value = error.message ?: "Не удалось запустить синхронизацию."
    } finally {
        actionRunning.value = false
    }
}
