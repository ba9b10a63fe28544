/*
 * Handles one pointer gesture on a checklist row: it waits for a press and its release, then calls
 * onCollapseKeyboard only if the row is focused and its text is not blank.
 */
package com.example.calendarapp.core.ui.screens.tasks

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// A completed tap on a focused row with text collapses the keyboard.
internal suspend fun AwaitPointerEventScope.taskChecklistRowTapGesture(
    item: EditableTaskItem,
    onCollapseKeyboard: () -> Unit,
    isFocused: MutableState<Boolean>,
) {
    // requireUnconsumed = false lets the press be seen even when the text field has already
    // consumed it.
    awaitFirstDown(requireUnconsumed = false)
    val up = waitForUpOrCancellation()

    // A null up means the gesture was cancelled, so no collapse happens.
    if (up != null) {
        if (isFocused.value && item.value.text.isNotBlank()) {
            onCollapseKeyboard()
        }
    }
}
