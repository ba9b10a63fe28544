/*
 * Binds this row's index to the list-wide text-change callback and passes on both the previous and
 * the new field value unchanged.
 */
package com.example.calendarapp.core.ui.screens.tasks

import androidx.compose.ui.text.input.TextFieldValue

internal class ItemValueChangeAction(
    private val onItemValueChange: (Int, TextFieldValue, TextFieldValue) -> Unit,
    private val index: Int,
) : (TextFieldValue, TextFieldValue) -> Unit {
    override fun invoke(oldValue: TextFieldValue, newValue: TextFieldValue) {
        onItemValueChange(index, oldValue, newValue)
    }
}
