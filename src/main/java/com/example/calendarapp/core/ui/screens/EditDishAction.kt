/*
 * Starts editing a dish by storing its id in the shared editing state and showing the add overlay.
 */
package com.example.calendarapp.core.ui.screens

import androidx.compose.runtime.MutableState

internal class EditDishAction(
    private val dish: CookingDish,
    private val editingDishId: MutableState<String?>,
    private val showAddOverlay: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        editingDishId.value = dish.id
        showAddOverlay.value = true
    }
}
