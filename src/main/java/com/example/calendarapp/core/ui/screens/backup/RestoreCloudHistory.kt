/*
 * Restores the chosen sections of a history preview, then reports the manager's status message,
 * and resets busy even when the restore throws.
 */
package com.example.calendarapp.core.ui.screens.backup

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.calendarapp.core.data.sync.CloudSyncManager
import com.example.calendarapp.core.data.sync.SyncHistoryPreview
import com.example.calendarapp.core.data.sync.SyncSection

internal suspend fun restoreCloudHistory(
    context: Context,
    current: SyncHistoryPreview,
    selected: MutableState<Set<SyncSection>>,
    preview: MutableState<SyncHistoryPreview?>,
    message: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    try {
        // A true result clears the preview and selection; false keeps both so the user can retry.
        if (CloudSyncManager.restoreHistory(context, current, selected.value)) {
            preview.value = null
            selected.value = emptySet()
        }
        // Read after the call whatever the result; exceptions are not caught and reach the caller.
        message.value = CloudSyncManager.status.value.message
    } finally {
        busy.value = false
    }
}
