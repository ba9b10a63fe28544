/*
 * Fetches a sync history preview for one date into Compose state and clears any earlier section
 * choice. Failures other than cancellation become the message, and busy is reset however the call
 * ends.
 */
package com.example.calendarapp.core.ui.screens.backup

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.calendarapp.core.data.sync.CloudSyncManager
import com.example.calendarapp.core.data.sync.SyncHistoryPreview
import com.example.calendarapp.core.data.sync.SyncSection

import java.time.LocalDate
import java.util.concurrent.CancellationException

internal suspend fun previewCloudHistory(
    context: Context,
    date: LocalDate,
    preview: MutableState<SyncHistoryPreview?>,
    selected: MutableState<Set<SyncSection>>,
    message: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    try {
        preview.value = CloudSyncManager.previewHistory(context, date)
        // The selection is reset only once a new preview arrives, so a failed fetch keeps the
        // earlier preview and selection.
        selected.value = emptySet()
    } catch (e: Exception) {
        // Rethrown so coroutine cancellation propagates instead of being shown as an error
        // message.
        if (e is CancellationException) throw e
        message.value = e.message
    } finally {
        busy.value = false
    }
}
