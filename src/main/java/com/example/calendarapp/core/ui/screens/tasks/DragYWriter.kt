/*
 * Exposes the shared accumulated drag offset as a write-only function, and each call replaces the
 * stored value.
 */
package com.example.calendarapp.core.ui.screens.tasks

import androidx.compose.runtime.MutableFloatState

internal class DragYWriter(
    private val accumulatedDragYState: MutableFloatState,
) : (Float) -> Unit {
    override fun invoke(value: Float) {
        accumulatedDragYState.floatValue = value
    }
}
