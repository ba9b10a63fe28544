package com.example.calendarapp

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import com.example.calendarapp.core.data.sync.CloudSyncManager

/**
 * Returned from a DisposableEffect; on disposal it clears the "screen" editing guard in
 * CloudSyncManager.
 */
class EditingGuardDisposable(
    private val context: Context,
) : DisposableEffectResult {
    override fun dispose() {
        // Releases the "screen" editing guard when the composition leaves.
        CloudSyncManager.setEditingGuard(context, "screen", false)
    }
}
