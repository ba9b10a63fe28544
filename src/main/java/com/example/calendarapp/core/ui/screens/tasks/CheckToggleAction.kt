/*
 * Turns the list-wide checked callback into a callback for one row by binding that row's index.
 */
package com.example.calendarapp.core.ui.screens.tasks

internal class CheckToggleAction(
    private val onToggleChecked: (Int, Boolean) -> Unit,
    private val index: Int,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        onToggleChecked(index, checked)
    }
}
