/*
 * Installs the row tap gesture as a pointer input handler. awaitEachGesture restarts
 * taskChecklistRowTapGesture after each gesture ends, so every tap is checked against the current
 * isFocused value and the item's text at that moment.
 */
package com.example.calendarapp.core.ui.screens.tasks

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class TaskChecklistRowTapHandler(
    private val item: EditableTaskItem,
    private val onCollapseKeyboard: () -> Unit,
    private val isFocused: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            taskChecklistRowTapGesture(item, onCollapseKeyboard, isFocused)
        }
    }
}
