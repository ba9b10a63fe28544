/*
 * Refreshes the sync group list by forwarding every state holder unchanged to loadGroups.
 */
package com.example.calendarapp.core.ui.screens.backup

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.calendarapp.core.data.sync.SyncGroupInfo
import com.example.calendarapp.core.data.sync.SyncSection

/**
 * Mirrors the parameters that loadGroups takes, so the screen can trigger a refresh with one call.
 */
internal suspend fun reloadGroups(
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
    // Arguments are passed by name, so their order here need not match the loadGroups signature,
    // but every holder it takes must still be supplied.
    loadGroups(
        context = context,
        groupLoadingState = groupLoadingState,
        groupErrorState = groupErrorState,
        pendingGroupState = pendingGroupState,
        groupsState = groupsState,
        setupState = setupState,
        newGroupNameState = newGroupNameState,
        newGroupPasswordState = newGroupPasswordState,
        draftExcludedSectionsState = draftExcludedSectionsState
    )
}
