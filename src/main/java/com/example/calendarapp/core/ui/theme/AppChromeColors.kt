package com.example.calendarapp.core.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * The app's chrome palette, one per light/dark theme (see AppTheme.kt, which passes the slots
 * positionally in this order).
 */
@Immutable
data class AppChromeColors(
    val screenBackground: Color,
    val surface: Color,
    val surfaceVariant: Color,
    val headerSurface: Color,
    val divider: Color,
    val primaryText: Color,
    val secondaryText: Color,
    val iconTint: Color,
    val menuSurface: Color,
    val cardBorder: Color,
    val bottomBarSurface: Color,
    val bottomBarActive: Color,
    val bottomBarInactive: Color,
    val bottomBarIndicator: Color,
    val drawerHeaderGradientStart: Color,
    val drawerHeaderGradientEnd: Color,
    val drawerContainer: Color,
    val drawerMenuSurface: Color,
    val drawerFooterGradientStart: Color,
    val drawerFooterGradientEnd: Color,
    val drawerAccent: Color
) {
    // Other names the screens read the same slots under.
    val background: Color get() = screenBackground
    /**
     * Cards and the base surface share one slot, so changing surface restyles both.
     */
    val cardBackground: Color get() = surface
    val dayText: Color get() = primaryText
    /**
     * Day numbers and header text share primaryText and cannot be tinted separately through this
     * class.
     */
    val headerText: Color get() = primaryText
    val mutedText: Color get() = secondaryText
    val icon: Color get() = iconTint
    val borderSoft: Color get() = divider
    val accent: Color get() = drawerAccent
    /**
     * accent and borderActive both follow drawerAccent.
     */
    val borderActive: Color get() = drawerAccent
    /**
     * This is drawerAccent at alpha 0.18, whatever alpha the accent had. For example, an opaque
     * accent becomes roughly 46/255 alpha.
     */
    val accentSoft: Color get() = drawerAccent.copy(alpha = 0.18f)
}
