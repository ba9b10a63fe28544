/*
 * A suspendable action that sets a shared lifted flag to true; nothing here sets it back to false.
 */
package com.example.calendarapp.core.ui.bars

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class EnableDragStateAction(
    private val liftedDelegate: MutableState<Boolean>,
) {
    // Marks the bottom bar as lifted.
    suspend operator fun invoke(scope: CoroutineScope) {
        liftedDelegate.value = true
    }
}
