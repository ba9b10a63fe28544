/*
 * Builds a no-argument dismiss callback that forwards to requestDismiss with the unsaved-changes
 * flag, dismiss action and exit-confirmation state.
 */
package com.example.calendarapp.core.ui.overlays.day_actions

import androidx.compose.runtime.MutableState

private fun dismissRequestAction(
    hasUnsavedChanges: Boolean,
    onDismiss: () -> Unit,
    showExitConfirmation: MutableState<Boolean>
): () -> Unit {
    // hasUnsavedChanges is captured as a value here, so a later change needs a newly built lambda.
    return {
        requestDismiss(
            hasChanges = hasUnsavedChanges,
            onDismiss = onDismiss,
            discardConfirmState = showExitConfirmation
        )
    }
}
