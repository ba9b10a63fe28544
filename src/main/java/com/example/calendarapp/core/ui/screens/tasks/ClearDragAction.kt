/*
 * Ends a drag by clearing which item is being dragged and zeroing the accumulated vertical offset,
 * so the next drag starts from nothing.
 */
package com.example.calendarapp.core.ui.screens.tasks

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal class ClearDragAction(
    private val draggingItemIdState: MutableState<String?>,
    private val accumulatedDragYState: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        draggingItemIdState.value = null
        accumulatedDragYState.floatValue = 0f
    }
}
