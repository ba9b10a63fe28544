package com.example.calendarapp.core.ui.overlays.day_actions

/**
 * Private data class, so visible only within this file; equality compares all three fields.
 */
private data class WorkCustomPartOption(
    val index: Int,
    val label: String,
    val colorHex: String
)
