/*
 * Immutable snapshot of every header style choice. Colours are hex strings parsed later with
 * fallbacks. Null text and button colours mean automatic contrast, and lastNonFileStyleMode
 * supplies the reference colour while an image is shown.
 */
package com.example.calendarapp.core.ui.theme

data class HeaderStyleSettings(
    val styleMode: HeaderStyleMode = HeaderStyleMode.Gradient,
    val lastNonFileStyleMode: HeaderStyleMode = HeaderStyleMode.Gradient,
    val patternMode: HeaderPatternMode = HeaderPatternMode.Lines,
    val solidColorHex: String = "#FFFFFF",
    val gradientStartColorHex: String = "#FFEC09",
    val gradientEndColorHex: String = "#FFFFFF",
    val gradientMidpoint: Float = 0.37f,
    val gradientSoftness: Float = 0.69f,
    val gradientAngleDegrees: Float = 80f,
    val headerTextColorHex: String? = null,
    val headerButtonsColorHex: String? = null,
    val fileImageId: String? = null,
    val fileIsDarkBackground: Boolean = false
)
