package com.example.calendarapp.core.ui.screens.createcalendar.theme_picker

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

/** True for colours dark enough to need light text on them (same 0.45 cut as the header and legend). */
fun isColorDark(color: Color): Boolean = color.luminance() < 0.45f
