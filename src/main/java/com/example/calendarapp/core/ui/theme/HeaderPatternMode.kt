/*
 * Header background patterns, each pairing a persisted key, a display label and the drawable that
 * paints it, with fromStorageValue mapping a stored key back to its entry.
 */
package com.example.calendarapp.core.ui.theme

import androidx.annotation.DrawableRes
import com.example.calendarapp.R

enum class HeaderPatternMode(
    val storageValue: String,
    val displayName: String,
    @DrawableRes val drawableResId: Int
) {
    Lines(
        storageValue = "lines",
        displayName = "Линии",
        drawableResId = R.drawable.header_pattern_lines
    ),
    Circles(
        storageValue = "circles",
        displayName = "Кольца",
        drawableResId = R.drawable.header_pattern_circles
    ),
    Ovals(
        storageValue = "ovals",
        displayName = "Овалы",
        drawableResId = R.drawable.header_pattern_ovals
    ),
    Squares(
        storageValue = "squares",
        displayName = "Квадраты",
        drawableResId = R.drawable.header_pattern_squares
    );

    companion object {
        /**
         * Matching is exact, so null, unknown or differently cased keys all fall back to Lines.
         */
        fun fromStorageValue(value: String?): HeaderPatternMode = entries.firstOrNull { it.storageValue == value } ?: Lines
    }
}
