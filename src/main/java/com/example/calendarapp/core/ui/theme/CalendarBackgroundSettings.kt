/*
 * Holds every calendar background choice as one immutable value: on/off, active style, colors and
 * gradient shape, file image id and placement, and two opacity levels. fileTransform packs the
 * four file placement fields into one HeaderImageTransform, and copyWithFileTransform unpacks one
 * back.
 */
package com.example.calendarapp.core.ui.theme

import com.example.calendarapp.core.ui.header.HeaderImageTransform

data class CalendarBackgroundSettings(
    val isEnabled: Boolean = false,
    val styleMode: CalendarBackgroundStyleMode = CalendarBackgroundStyleMode.Gradient,
    val lastNonFileStyleMode: CalendarBackgroundStyleMode = CalendarBackgroundStyleMode.Gradient,
    val solidColorHex: String = "#FFFFFF",
    val gradientStartColorHex: String = "#FFEC09",
    val gradientEndColorHex: String = "#FFFFFF",
    val gradientMidpoint: Float = 0.37f,
    val gradientSoftness: Float = 0.69f,
    val gradientAngleDegrees: Float = 80f,
    val fileImageId: String? = null,
    val fileScale: Float = 1f,
    val fileRotationDegrees: Float = 0f,
    val fileOffsetXFraction: Float = 0f,
    val fileOffsetYFraction: Float = 0f,
    val backgroundAlpha: Float = defaultCalendarBackgroundAlpha,
    val tileAlpha: Float = defaultCalendarTileAlpha
) {
    val fileTransform: HeaderImageTransform
        get() = HeaderImageTransform(
            scale = fileScale,
            rotationDegrees = fileRotationDegrees,
            offsetXFraction = fileOffsetXFraction,
            offsetYFraction = fileOffsetYFraction
        )
}
