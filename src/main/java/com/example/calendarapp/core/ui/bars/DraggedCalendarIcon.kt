/*
 * Draws the icon of one calendar, looked up by its stored icon name and tinted with the color
 * passed in on each call.
 */
package com.example.calendarapp.core.ui.bars

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.example.calendarapp.core.models_calendar.BaseCalendar
import com.example.calendarapp.core.ui.screens.createcalendar.icons_picker.iconByName

private class DraggedCalendarIcon(
    private val draggedCalendar: BaseCalendar,
) {
    @Composable
    operator fun invoke(tint: Color) {
        // The calendar title serves as the accessibility content description.
        Icon(
            imageVector = iconByName(draggedCalendar.iconName),
            contentDescription = draggedCalendar.title,
            tint = tint,
        )
    }
}
