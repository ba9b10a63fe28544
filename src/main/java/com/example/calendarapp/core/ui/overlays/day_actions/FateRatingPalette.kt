/*
 * Groups background and text colors for selected and unselected rating options, plus a border
 * color.
 */
package com.example.calendarapp.core.ui.overlays.day_actions

import androidx.compose.ui.graphics.Color

private data class FateRatingPalette(
    val selectedBackground: Color,
    val selectedText: Color,
    val unselectedBackground: Color,
    val unselectedText: Color,
    val borderColor: Color
)
