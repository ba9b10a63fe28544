/*
 * Exposes the shared accumulated drag offset as a read-only function that reads the current state
 * on every call.
 */
package com.example.calendarapp.core.ui.screens.tasks

import androidx.compose.runtime.MutableFloatState

internal class DragYReader(
    private val accumulatedDragYState: MutableFloatState,
) : () -> Float {
    override fun invoke(): Float {
        return accumulatedDragYState.floatValue
    }
}
