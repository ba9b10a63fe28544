/*
 * Pairs a task id and checked flag with its editable text and selection state.
 */
package com.example.calendarapp.core.ui.screens.tasks

import androidx.compose.ui.text.input.TextFieldValue

internal data class EditableTaskItem(
    val id: String,
    val isChecked: Boolean,
    val value: TextFieldValue
)
