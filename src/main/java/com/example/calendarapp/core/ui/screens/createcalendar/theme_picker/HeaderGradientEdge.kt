package com.example.calendarapp.core.ui.screens.createcalendar.theme_picker

/**
 * Which end of the header gradient the colour panel is editing.
 */
enum class HeaderGradientEdge { Start, End }

/**
 * Swatches of the simple colour grid, as #RRGGBB; the grid shows them four to a row.
 */
internal val calendarColors = listOf(
    "#FDEA09", "#FFFFFF", "#F44336", "#FF9800", "#4CAF50",
    "#2196F3", "#3F51B5", "#9C27B0", "#795548", "#212121",
)
