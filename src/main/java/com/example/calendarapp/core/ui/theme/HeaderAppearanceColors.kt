/*
 * Groups header drawing colors with a dark flag and an overlay that defaults to transparent.
 */
package com.example.calendarapp.core.ui.theme

import androidx.compose.ui.graphics.Color

data class HeaderAppearanceColors(
    val contentColor: Color,
    val iconTint: Color,
    val dividerColor: Color,
    val controlBackdropColor: Color,
    val isDark: Boolean,
    val backgroundOverlay: Color = Color.Transparent
)
