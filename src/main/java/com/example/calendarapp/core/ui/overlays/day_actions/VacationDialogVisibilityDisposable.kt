/*
 * Reports the vacation dialog as hidden by passing false to its callback when the Compose effect
 * is disposed.
 */
package com.example.calendarapp.core.ui.overlays.day_actions

import androidx.compose.runtime.DisposableEffectResult

private class VacationDialogVisibilityDisposable(
    private val onVacationDialogVisibleChange: (Boolean) -> Unit
) : DisposableEffectResult {
    override fun dispose() {
        onVacationDialogVisibleChange(false)
    }
}
