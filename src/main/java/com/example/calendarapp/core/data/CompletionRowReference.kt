/*
 * Bundles a CustomScheduleRow with two scope strings and a legacy index as one data-class value.
 */
package com.example.calendarapp.core.data

import com.example.calendarapp.core.ui.screens.schedules.CustomScheduleRow

internal data class CompletionRowReference(
    val legacyScope: String,
    val currentScope: String,
    val legacyIndex: Int,
    val row: CustomScheduleRow
)
