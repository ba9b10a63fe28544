package com.example.calendarapp.core.data

import com.example.calendarapp.core.ui.screens.schedules.CustomScheduleRow

/**
 * Pairs a schedule row with its current scope and legacy scope and index.
 */
private data class CompletionRowReference(
    val currentScope: String,
    val legacyScope: String,
    val legacyIndex: Int,
    val row: CustomScheduleRow
)
