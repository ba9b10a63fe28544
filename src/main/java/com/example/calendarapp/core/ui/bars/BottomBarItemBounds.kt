/*
 * Holds an item's horizontal span, deriving its right edge and midpoint.
 */
package com.example.calendarapp.core.ui.bars

private data class BottomBarItemBounds(
    val left: Float,
    val width: Float,
) {
    val right: Float get() = left + width
    val centerX: Float get() = left + width / 2f
}
