/*
 * Toggles the type filter: with filter "Soup", a Soup dish clears it to null, and any other dish
 * sets its own label.
 */
package com.example.calendarapp.core.ui.screens

import androidx.compose.runtime.MutableState

internal class FilterToggleAction(
    private val dish: CookingDish,
    private val activeFilter: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        activeFilter.value = if (activeFilter.value == dish.typeLabel) null else dish.typeLabel
    }
}
