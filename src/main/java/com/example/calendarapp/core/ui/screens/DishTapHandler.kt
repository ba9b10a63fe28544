/*
 * Handles pointer input on a dish title. A long press records where it happened and opens the
 * menu, and a tap runs the title click callback.
 */
package com.example.calendarapp.core.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class DishTapHandler(
    private val menuPressX: MutableState<Int?>,
    private val menuExpanded: MutableState<Boolean>,
    private val onTitleClick: () -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onLongPress = { offset ->
                menuPressX.value = offset.x.toInt()
                menuExpanded.value = true
            },
            onTap = { onTitleClick() },
        )
    }
}
