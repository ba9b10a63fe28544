/*
 * Binds a row's index to the callback fired when backspace is pressed in an empty row.
 */
package com.example.calendarapp.core.ui.screens.tasks

internal class EmptyBackspaceAction(
    private val onEmptyBackspace: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        onEmptyBackspace(index)
    }
}
