/*
 * Derives a single representative color from CalendarBackgroundSettings and copies settings with
 * new image placement; default opacities and settings live here.
 */
package com.example.calendarapp.core.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import com.example.calendarapp.core.ui.header.HeaderImageTransform

const val defaultCalendarBackgroundAlpha = 1f

const val defaultCalendarTileAlpha = 1f

val defaultCalendarBackgroundSettings = CalendarBackgroundSettings()

fun CalendarBackgroundSettings.referenceColor(fallbackColor: Color): Color {
    return when (styleMode) {
        CalendarBackgroundStyleMode.Solid -> solidColorHex.toComposeColorOr(fallbackColor)
        // The color gradientMidpoint of the way from start to end, clamped to 0..1, so midpoint
        // 0.37 gives 37% along and 1.5 gives the end color.
        CalendarBackgroundStyleMode.Gradient -> lerp(
            start = gradientStartColorHex.toComposeColorOr(fallbackColor),
            stop = gradientEndColorHex.toComposeColorOr(fallbackColor),
            fraction = gradientMidpoint.coerceIn(0f, 1f)
        )

        // An image has no one color, so the last non-file style decides; if that is File too,
        // fallbackColor is returned.
        CalendarBackgroundStyleMode.File -> when (lastNonFileStyleMode) {
            CalendarBackgroundStyleMode.Solid -> solidColorHex.toComposeColorOr(fallbackColor)
            CalendarBackgroundStyleMode.Gradient -> lerp(
                start = gradientStartColorHex.toComposeColorOr(fallbackColor),
                stop = gradientEndColorHex.toComposeColorOr(fallbackColor),
                fraction = gradientMidpoint.coerceIn(0f, 1f)
            )

            CalendarBackgroundStyleMode.File -> fallbackColor
        }
    }
}

fun CalendarBackgroundSettings.copyWithFileTransform(
    transform: HeaderImageTransform
): CalendarBackgroundSettings {
    return copy(
        fileScale = transform.scale,
        fileRotationDegrees = transform.rotationDegrees,
        fileOffsetXFraction = transform.offsetXFraction,
        fileOffsetYFraction = transform.offsetYFraction
    )
}
