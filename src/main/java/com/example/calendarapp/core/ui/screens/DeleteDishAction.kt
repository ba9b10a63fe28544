/*
 * Marks a dish for deletion by putting it in the shared pending state; nothing is deleted here.
 */
package com.example.calendarapp.core.ui.screens

import androidx.compose.runtime.MutableState

internal class DeleteDishAction(
    private val dish: CookingDish,
    private val pendingDelete: MutableState<CookingDish?>,
) : () -> Unit {
    override fun invoke() {
        pendingDelete.value = dish
    }
}
