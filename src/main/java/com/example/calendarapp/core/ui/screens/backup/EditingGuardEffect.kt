package com.example.calendarapp.core.ui.screens.backup

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

import com.example.calendarapp.core.data.sync.CloudSyncManager

// Releases the "history" editing guard when the effect leaves composition.
internal class EditingGuardEffect(private val context: Context) : DisposableEffectResult {
    /**
     * Clears the guard under the same "history" key with false, so leaving the screen never keeps
     * editing blocked.
     */
    override fun dispose() {
        CloudSyncManager.setEditingGuard(context, "history", false)
    }
}
