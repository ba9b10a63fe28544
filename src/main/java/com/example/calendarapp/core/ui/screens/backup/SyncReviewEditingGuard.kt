/*
 * Acts as a Compose DisposableEffect result: on disposal it switches off the "review" editing
 * guard through CloudSyncManager for the held context.
 */
package com.example.calendarapp.core.ui.screens.backup

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import com.example.calendarapp.core.data.sync.CloudSyncManager

private class SyncReviewEditingGuard(private val context: Context) : DisposableEffectResult {
    override fun dispose() {
        CloudSyncManager.setEditingGuard(context, "review", false)
    }
}
