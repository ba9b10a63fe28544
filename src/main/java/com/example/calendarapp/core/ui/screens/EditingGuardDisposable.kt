/*
 * When the effect returning this result is disposed, it lifts the editing guard held by owner
 * "main_editor" by passing blocked = false.
 */
package com.example.calendarapp.core.ui.screens

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import com.example.calendarapp.core.data.sync.CloudSyncManager

private class EditingGuardDisposable(private val context: Context) : DisposableEffectResult {
    override fun dispose() {
        CloudSyncManager.setEditingGuard(
            context = context,
            owner = "main_editor",
            blocked = false
        )
    }
}
