/*
 * Resolves an icon id to its image, falling back to the first option's image.
 */
package com.example.calendarapp.core.ui.screens.createcalendar.icons_picker

import androidx.compose.ui.graphics.vector.ImageVector

fun iconByName(name: String): ImageVector {
    return iconOptions.firstOrNull { it.id == name }?.image
        ?: iconOptions.first().image
}
