/*
 * Turns key presses in a checklist row into row actions: Enter calls onMoveToEmptyTask, and
 * Backspace on an empty row calls onEmptyBackspace. Returning true consumes the event, and
 * returning false lets it pass on to the text field.
 */
package com.example.calendarapp.core.ui.screens.tasks

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextRange

internal class TaskChecklistRowKeyHandler(
    private val onMoveToEmptyTask: () -> Unit,
    private val item: EditableTaskItem,
    private val onEmptyBackspace: () -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up events return false, so each press triggers an action only once.
        if (event.type != KeyEventType.KeyDown) return false
        return when {
            event.key == Key.Enter -> {
                onMoveToEmptyTask(); true
            }
            // Backspace on a row with text, or with a selection that is not collapsed, returns
            // false so the field deletes normally.
            event.key == Key.Backspace &&
                item.value.text.isEmpty() &&
                item.value.selection.collapsed -> {
                onEmptyBackspace(); true
            }
            else -> false
        }
    }
}
