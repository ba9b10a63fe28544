/*
 * Gives composables one place to read chrome styling. Each getter reads a composition local, so it
 * must be called during composition and returns the value from the nearest provider.
 */
package com.example.calendarapp.core.ui.theme

import androidx.compose.runtime.Composable

object AppChromeTheme {
    val colors: AppChromeColors
        @Composable get() = LocalAppChromeColors.current

    val headerStyleSettings: HeaderStyleSettings
        @Composable get() = LocalHeaderStyleSettings.current

    val headerAppearance: HeaderAppearanceColors
        @Composable get() = LocalHeaderAppearanceColors.current

    val uiScale: AppUiScaleOption
        @Composable get() = LocalAppUiScaleOption.current

    val calendarTileRoundness: Float
        @Composable get() = LocalCalendarTileRoundness.current

    val calendarBackgroundSettings: CalendarBackgroundSettings
        @Composable get() = LocalCalendarBackgroundSettings.current

    val calendarTileBackgroundAlpha: Float
        /**
         * Tiles stay fully opaque (1f) unless the calendar background is enabled; only then does
         * the background settings' tileAlpha apply.
         */
        @Composable get() = if (LocalCalendarBackgroundSettings.current.isEnabled) {
            LocalCalendarBackgroundSettings.current.tileAlpha
        } else {
            1f
        }
}
