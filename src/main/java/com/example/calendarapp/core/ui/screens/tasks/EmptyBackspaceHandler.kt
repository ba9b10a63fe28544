/*
 * Wraps handleEmptyBackspace as a reusable (Int) -> Unit callback that holds both shared states.
 */
package com.example.calendarapp.core.ui.screens.tasks

import androidx.compose.runtime.MutableState

private class EmptyBackspaceHandler(
    private val editorItems: MutableState<List<EditableTaskItem>>,
    private val scheduledRemovalId: MutableState<String?>
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        // Each call forwards the caller's item index together with both states.
        handleEmptyBackspace(editorItems, scheduledRemovalId, index)
    }
}
