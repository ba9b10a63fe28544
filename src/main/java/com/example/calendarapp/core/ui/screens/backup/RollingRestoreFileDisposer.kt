/*
 * Cleanup for a Compose DisposableEffect. It deletes the rolling restore file when the effect
 * leaves composition or its keys change.
 */
package com.example.calendarapp.core.ui.screens.backup

import androidx.compose.runtime.DisposableEffectResult
import java.io.File

internal class RollingRestoreFileDisposer(
    private val rollingRestoreFile: File
) : DisposableEffectResult {
    override fun dispose() {
        // The Boolean that delete returns is not checked, so a file that could not be deleted
        // stays on disk.
        rollingRestoreFile.delete()
    }
}
