/*
 * Renders the cooking-day color as a clickable legend row that calls the picker callback.
 */
package com.example.calendarapp.core.ui.screens.createcalendar

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun CookingSection(
    cookingColor: String,
    onPickCookingColor: () -> Unit
) {
    // parseColor throws IllegalArgumentException for unrecognized strings, so cookingColor must be
    // a valid color string such as #RRGGBB.
    ColorLegendRow(
        Color(android.graphics.Color.parseColor(cookingColor)),
        text = "Цвет дня готовки",
        helpText = "такого цвета будет день, в котором запланирована готовка",
        onClick = onPickCookingColor
    )
}
