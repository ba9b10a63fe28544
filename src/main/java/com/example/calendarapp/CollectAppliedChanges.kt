/*
 * Feeds CloudSyncManager's applied-change values into DataRestoreRefreshCollector, suspending
 * while the flow is being collected.
 */
package com.example.calendarapp

import androidx.compose.runtime.MutableState
import com.example.calendarapp.core.data.sync.CloudSyncManager

internal suspend fun collectAppliedChanges(
    dataRestoreRefreshKeyDelegate: MutableState<Int>,
) {
    CloudSyncManager.appliedChanges.collect(
        DataRestoreRefreshCollector(dataRestoreRefreshKeyDelegate),
    )
}
