/*
 * Refreshes the list of sync groups. First it marks loading and clears the error, pending group
 * and new-group draft. It then fetches the groups and the configured group from CloudSyncManager
 * and rebuilds the setup state from them. The loading flag is cleared at the end whether the fetch
 * succeeds or fails.
 */
package com.example.calendarapp.core.ui.screens.backup

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.calendarapp.core.data.sync.CloudSyncManager
import com.example.calendarapp.core.data.sync.SyncGroupInfo
import com.example.calendarapp.core.data.sync.SyncSection
import java.util.concurrent.CancellationException

/**
 * Loads the account's sync groups and restores the choice from the group this phone is set up
 * with; pending selection and the new-group draft start over.
 */
internal suspend fun loadGroups(
    context: Context,
    groupLoadingState: MutableState<Boolean>,
    groupErrorState: MutableState<String?>,
    pendingGroupState: MutableState<SyncGroupInfo?>,
    groupsState: MutableState<List<SyncGroupInfo>>,
    setupState: MutableState<SyncSetupState>,
    newGroupNameState: MutableState<String>,
    newGroupPasswordState: MutableState<String>,
    draftExcludedSectionsState: MutableState<Set<SyncSection>>
) {
    groupLoadingState.value = true
    groupErrorState.value = null
    pendingGroupState.value = null
    newGroupNameState.value = ""
    newGroupPasswordState.value = ""
    draftExcludedSectionsState.value = emptySet()
    try {
        val groups = CloudSyncManager.listGroups(context)
        groupsState.value = groups
        val configured = CloudSyncManager.configuredGroup(context)
        // The configured value's first part is matched against group ids, and no match or no
        // configuration gives null. Its second part counts only when it is exactly true.
        setupState.value = setupState.value.restore(groups.firstOrNull { it.id == configured?.first }, configured?.second == true)
    } catch (error: Exception) {
        // Cancellation is rethrown so the calling coroutine still stops. Any other exception
        // becomes the shown message.
        if (error is CancellationException) throw error
        groupErrorState.value = error.message ?: "Не удалось загрузить список синхронизаций."
    } finally {
        groupLoadingState.value = false
    }
}
