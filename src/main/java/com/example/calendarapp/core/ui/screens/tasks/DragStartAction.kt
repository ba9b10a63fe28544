/*
 * Starts a drag on one item, in this order: it marks the item's id as the dragged one, resets the
 * accumulated offset to zero, then asks for the keyboard to collapse.
 */
package com.example.calendarapp.core.ui.screens.tasks

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal class DragStartAction(
    private val item: EditableTaskItem,
    private val onCollapseKeyboard: () -> Unit,
    private val draggingItemIdState: MutableState<String?>,
    private val accumulatedDragYState: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        draggingItemIdState.value = item.id
        accumulatedDragYState.floatValue = 0f
        onCollapseKeyboard()
    }
}
