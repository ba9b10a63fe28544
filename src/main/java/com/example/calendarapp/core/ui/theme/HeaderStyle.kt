/*
 * Derives the colours for header text, icons and dividers from the header style settings and the
 * chrome's header surface. buildHeaderAppearanceColors gets one representative colour from
 * referenceColor, decides whether it is dark, then picks contrasting colours. Both the settings
 * and the result are published through composition locals.
 */
package com.example.calendarapp.core.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance

val LocalHeaderStyleSettings = staticCompositionLocalOf { HeaderStyleSettings() }
/**
 * These defaults describe a light header with dark content and apply wherever no provider supplies
 * a value.
 */
val LocalHeaderAppearanceColors = staticCompositionLocalOf {
    HeaderAppearanceColors(
        contentColor = Color(0xFF1A1A1A),
        iconTint = Color(0xFF2A2A2A),
        dividerColor = Color(0xFF1A1A1A).copy(alpha = 0.12f),
        controlBackdropColor = Color.Black.copy(alpha = 0.1f),
        isDark = false
    )
}

fun buildHeaderAppearanceColors(
    chromeColors: AppChromeColors,
    settings: HeaderStyleSettings
): HeaderAppearanceColors {
    val referenceColor = settings.referenceColor(chromeColors.headerSurface)
    val isDark = if (settings.styleMode == HeaderStyleMode.File) {
        settings.fileIsDarkBackground
    } else {
        // Luminance below 0.45 counts as dark, so the default yellow-to-white gradient stays light
        // and keeps dark content. Image backgrounds use the stored flag instead, because
        // referenceColor cannot see the image.
        referenceColor.luminance() < 0.45f
    }
    val backgroundOverlay = when (settings.styleMode) {
        // Only Pattern mode on a dark reference gets a translucent black overlay; light patterns
        // and every other mode stay unshaded.
        HeaderStyleMode.Pattern -> if (isDark) Color.Black.copy(alpha = 0.28f) else Color.Transparent
        HeaderStyleMode.Solid,
        HeaderStyleMode.Gradient,
        HeaderStyleMode.File -> Color.Transparent
    }

    // A custom hex wins. If it fails to parse, the same dark or light default as the null branch
    // is used, so both routes agree.
    val titleContent = settings.headerTextColorHex?.toComposeColorOr(
        fallbackColor = if (isDark) Color(0xFFF5F5F5) else Color(0xFF1A1A1A)
    ) ?: if (isDark) Color(0xFFF5F5F5) else Color(0xFF1A1A1A)
    val actionContent = settings.headerButtonsColorHex?.toComposeColorOr(
        fallbackColor = if (isDark) Color(0xFFF0F0F0) else Color(0xFF2C2C2C)
    ) ?: if (isDark) Color(0xFFF0F0F0) else Color(0xFF2C2C2C)

    return HeaderAppearanceColors(
        contentColor = titleContent,
        iconTint = actionContent,
        dividerColor = titleContent.copy(alpha = 0.12f),
        controlBackdropColor = if (isDark) {
            Color.White.copy(alpha = 0.14f)
        } else {
            Color.Black.copy(alpha = 0.1f)
        },
        backgroundOverlay = backgroundOverlay,
        isDark = isDark
    )
}

/**
 * Collapses the style to one colour for contrast decisions. Gradient blends start and end at the
 * midpoint clamped to 0..1, so 0.37 gives 63% start and 37% end.
 */
fun HeaderStyleSettings.referenceColor(fallbackColor: Color): Color = when (styleMode) {
    HeaderStyleMode.Pattern -> fallbackColor
    HeaderStyleMode.Solid -> solidColorHex.toComposeColorOr(fallbackColor)
    HeaderStyleMode.Gradient -> lerp(
        gradientStartColorHex.toComposeColorOr(fallbackColor),
        gradientEndColorHex.toComposeColorOr(fallbackColor),
        gradientMidpoint.coerceIn(0f, 1f)
    )
    // An image background takes its reference colour from the last non-file style.
    HeaderStyleMode.File -> when (lastNonFileStyleMode) {
        HeaderStyleMode.Pattern -> fallbackColor
        HeaderStyleMode.Solid -> solidColorHex.toComposeColorOr(fallbackColor)
        HeaderStyleMode.Gradient -> lerp(
            gradientStartColorHex.toComposeColorOr(fallbackColor),
            gradientEndColorHex.toComposeColorOr(fallbackColor),
            gradientMidpoint.coerceIn(0f, 1f)
        )
        else -> fallbackColor
    }
}

/**
 * Any string that parseColor rejects yields fallbackColor instead of an exception.
 */
fun String.toComposeColorOr(fallbackColor: Color): Color = runCatching {
    Color(android.graphics.Color.parseColor(this))
}.getOrDefault(fallbackColor)
