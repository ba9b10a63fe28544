/*
 * Pairs a task item id with an integer cursor position.
 */
package com.example.calendarapp.core.ui.screens.tasks

internal data class TaskFocusTarget(
    val itemId: String,
    val cursor: Int
)
