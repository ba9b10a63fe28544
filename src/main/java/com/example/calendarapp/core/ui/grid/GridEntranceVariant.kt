/*
 * Three direction choices, used as the variant in GridEntranceState.
 */
package com.example.calendarapp.core.ui.grid

enum class GridEntranceVariant {
    LEFT_TO_RIGHT,
    RIGHT_TO_LEFT,
    DIAGONAL
}
