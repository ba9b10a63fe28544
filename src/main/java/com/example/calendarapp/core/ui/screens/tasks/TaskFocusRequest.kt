/*
 * Names a task item to focus; requestKey makes repeat requests for one item compare unequal.
 */
package com.example.calendarapp.core.ui.screens.tasks

internal data class TaskFocusRequest(
    val itemId: String,
    val requestKey: Long
)
