/*
 * Opens the view overlay for a dish by storing its id as the viewed dish and then showing the
 * overlay.
 */
package com.example.calendarapp.core.ui.screens

import androidx.compose.runtime.MutableState

internal class ViewDishAction(
    private val dish: CookingDish,
    private val viewingDishId: MutableState<String?>,
    private val showViewOverlay: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        viewingDishId.value = dish.id
        showViewOverlay.value = true
    }
}
