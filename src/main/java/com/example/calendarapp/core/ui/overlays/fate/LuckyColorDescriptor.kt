/*
 * Pairs a display label and a color with optional alternative names, which default to an empty
 * list.
 */
package com.example.calendarapp.core.ui.overlays.fate

import androidx.compose.ui.graphics.Color

private data class LuckyColorDescriptor(
    val label: String,
    val color: Color,
    val aliases: List<String> = emptyList(),
)
