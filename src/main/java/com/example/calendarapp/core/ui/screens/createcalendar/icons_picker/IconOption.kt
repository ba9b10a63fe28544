/*
 * Pairs a string id with the vector image it identifies.
 */
package com.example.calendarapp.core.ui.screens.createcalendar.icons_picker

import androidx.compose.ui.graphics.vector.ImageVector

data class IconOption(
    val id: String,
    val image: ImageVector
)
