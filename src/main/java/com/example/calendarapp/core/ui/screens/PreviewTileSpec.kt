/*
 * File-private spec for one preview tile: label, color, and two flags defaulting false.
 */
package com.example.calendarapp.core.ui.screens

import androidx.compose.ui.graphics.Color

private data class PreviewTileSpec(
    val dayLabel: String,
    val backgroundColor: Color,
    val isToday: Boolean = false,
    val hasNote: Boolean = false
)
