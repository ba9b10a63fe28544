/*
 * Joins an existing sync group with the entered password and writes the outcome into the caller's
 * Compose state.
 */
package com.example.calendarapp.core.ui.screens.backup

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.calendarapp.core.data.sync.CloudSyncManager
import com.example.calendarapp.core.data.sync.SyncGroupInfo

internal suspend fun openSyncGroup(
    opening: SyncGroupInfo?,
    context: Context,
    password: String,
    setupState: MutableState<SyncSetupState>,
    groupToOpenState: MutableState<SyncGroupInfo?>,
    pendingGroupState: MutableState<SyncGroupInfo?>,
    groupPasswordErrorState: MutableState<String?>,
    messageState: MutableState<String?>,
    actionRunningState: MutableState<Boolean>
) {
    try {
        // A null group skips the manager call and takes the error branch.
        if (opening != null && CloudSyncManager.selectExistingGroup(
                context = context,
                group = opening,
                passwordInput = password
            )
        ) {
            setupState.value = setupState.value.select(opening)
            groupToOpenState.value = null
            pendingGroupState.value = null
            groupPasswordErrorState.value = null
            messageState.value = null
        } else {
            // The failure text is read from the manager's shared status rather than returned by
            // the call.
            groupPasswordErrorState.value = CloudSyncManager.status.value.message
        }
    } finally {
        // This runs even when an exception is thrown, so the busy flag is always cleared.
        actionRunningState.value = false
    }
}
