package com.example.calendarapp.core.ui.screens.createcalendar.theme_picker

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Trailing icons of the hex field, tinted like its text.
@Composable
internal fun CopyIcon() {
    // The content description sits on the icon itself, so the IconButton wrapping it needs no
    // separate accessibility label.
    Icon(Icons.Filled.ContentCopy, contentDescription = "Скопировать код цвета", tint = Color(0xFF2A2A2A))
}

@Composable
internal fun PasteIcon() {
    Icon(Icons.Filled.ContentPaste, contentDescription = "Вставить код цвета", tint = Color(0xFF2A2A2A))
}
