/*
 * Turns the app's theme settings into Compose state. The theme mode picks a light or dark chrome
 * palette, and System follows the device setting. Tile roundness and the background alphas are
 * clamped into 0..1, then published with the header settings through composition locals before the
 * content is wrapped in MaterialTheme. The Material color scheme reuses the palette's screen
 * background, surface and primary text colors, so Material components match code that reads
 * LocalAppChromeColors. Composables that read these locals outside CalendarAppTheme get the light
 * palette, Normal scale and the default roundness and background settings.
 */
package com.example.calendarapp.core.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import kotlin.math.roundToInt

/**
 * Palette for light mode and the fallback of LocalAppChromeColors; the values are positional, so
 * their order must follow the AppChromeColors constructor.
 */
private val LightAppChromeColors = AppChromeColors(
    Color.White,
    Color.White,
    Color(0xFFF7F7F7),
    Color.White,
    Color(0x14000000),
    Color(0xFF1C1C1C),
    Color(0xFF6F6F6F),
    Color(0xFF818181),
    Color.White,
    Color(0xFFE3E3E3),
    Color.White,
    Color(0xFF4F4F4F),
    Color(0xFF949494),
    Color(0xFFB7B7B7),
    Color(0xFFFDEA09),
    Color(0xFFFDEA09),
    Color.White,
    Color.White,
    Color.White,
    Color(0xFFFDEA09),
    Color(0xFFFF4D00)
)

/**
 * Must keep the same argument count and order as the light palette, so each slot holds the same
 * role in both modes.
 */
private val DarkAppChromeColors = AppChromeColors(
    Color(0xFF121212),
    Color(0xFF1D1D1D),
    Color(0xFF252525),
    Color(0xFF000000),
    Color(0xFF2D2D2D),
    Color(0xFFF2F2F2),
    Color(0xFFAEAEAE),
    Color(0xFFB5B5B5),
    Color(0xFF232323),
    Color(0xFF333333),
    Color(0xFF242424),
    Color(0xFFF0F0F0),
    Color(0xFF8E8E8E),
    Color(0xFF7F7F7F),
    Color(0xFF141414),
    Color(0xFF1D1D1D),
    Color(0xFF292929),
    Color(0xFF171717),
    Color(0xFF171717),
    Color(0xFF232323),
    Color(0xFFFF6A2A)
)

/**
 * Static locals make a change of the provided value recompose the whole subtree under the provider
 * instead of tracking single readers, which suits rarely changing theme settings.
 */
internal val LocalAppChromeColors = staticCompositionLocalOf { LightAppChromeColors }
internal val LocalAppUiScaleOption = staticCompositionLocalOf { AppUiScaleOption.Normal }
internal val LocalCalendarTileRoundness = staticCompositionLocalOf { defaultCalendarTileRoundness }
internal val LocalCalendarBackgroundSettings = staticCompositionLocalOf { defaultCalendarBackgroundSettings }

/**
 * On the 0..1 scale this gives a corner of round(0.22 * 50) = 11 percent through
 * calendarTileCornerShape.
 */
const val defaultCalendarTileRoundness: Float = 0.22f

/**
 * Out-of-range input is clamped first, so -1 gives square corners and 2 gives the 50 percent
 * maximum.
 */
fun calendarTileCornerShape(roundness: Float): RoundedCornerShape {
    val safeRoundness = roundness.coerceIn(0f, 1f)
    // Full roundness maps to a 50% corner, i.e. a fully rounded tile.
    return RoundedCornerShape((safeRoundness * 50f).roundToInt())
}

@Composable
fun CalendarAppTheme(
    themeMode: AppThemeMode,
    headerStyleSettings: HeaderStyleSettings,
    calendarBackgroundSettings: CalendarBackgroundSettings,
    appFont: AppFontOption,
    uiScale: AppUiScaleOption,
    calendarTileRoundness: Float,
    content: @Composable () -> Unit
) {
    // System reads the device setting during composition, so the palette switches when the device
    // dark mode changes.
    val isDarkTheme = when (themeMode) {
        AppThemeMode.Light -> false
        AppThemeMode.Dark -> true
        AppThemeMode.System -> isSystemInDarkTheme()
    }
    val baseChromeColors = if (isDarkTheme) DarkAppChromeColors else LightAppChromeColors
    val chromeColors = baseChromeColors
    // Keyed on appFont, so the typography survives recomposition and is rebuilt only when the font
    // option changes.
    val typography = remember(appFont) { appTypographyFor(appFont) }

    // Clamping here lets every reader of these locals rely on the 0..1 range without checking
    // again.
    CompositionLocalProvider(
        LocalAppChromeColors provides chromeColors,
        LocalAppUiScaleOption provides uiScale,
        LocalCalendarTileRoundness provides calendarTileRoundness.coerceIn(0f, 1f),
        LocalCalendarBackgroundSettings provides calendarBackgroundSettings.copy(
            backgroundAlpha = calendarBackgroundSettings.backgroundAlpha.coerceIn(0f, 1f),
            tileAlpha = calendarBackgroundSettings.tileAlpha.coerceIn(0f, 1f)
        ),
        LocalHeaderStyleSettings provides headerStyleSettings,
        LocalHeaderAppearanceColors provides buildHeaderAppearanceColors(baseChromeColors, headerStyleSettings),
    ) {
        // Only four Material roles come from the palette; the others keep the defaults of the
        // chosen light or dark scheme.
        MaterialTheme(
            colorScheme = if (isDarkTheme) {
                darkColorScheme(
                    background = chromeColors.screenBackground,
                    onBackground = chromeColors.primaryText,
                    surface = chromeColors.surface,
                    onSurface = chromeColors.primaryText
                )
            } else {
                lightColorScheme(
                    background = chromeColors.screenBackground,
                    onBackground = chromeColors.primaryText,
                    surface = chromeColors.surface,
                    onSurface = chromeColors.primaryText
                )
            },
            typography = typography,
            content = content
        )
    }
}
