/*
 * An effect result that reports the drag as ended, by passing false, when it is disposed.
 */
package com.example.calendarapp.core.ui.bars

import androidx.compose.runtime.DisposableEffectResult

private class DragStateDisposable(
    private val onDragStateChanged: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onDragStateChanged(false)
    }
}
