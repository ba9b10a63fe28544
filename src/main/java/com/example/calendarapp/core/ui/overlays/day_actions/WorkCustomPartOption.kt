package com.example.calendarapp.core.ui.overlays.day_actions

/**
 * A custom schedule part as offered by the part picker; equality compares all three fields.
 */
internal data class WorkCustomPartOption(
    val index: Int,
    val label: String,
    val colorHex: String
)
