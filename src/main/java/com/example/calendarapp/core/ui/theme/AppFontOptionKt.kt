/*
 * Builds a Material 3 Typography in which every text style uses the font of the chosen
 * AppFontOption. Each of the fifteen styles in base is copied with only its fontFamily replaced,
 * so sizes, weights and line heights stay as base defines them.
 */
@file:JvmName("AppFontOptionKt")

package com.example.calendarapp.core.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily

private fun TextStyle.withFont(fontFamily: FontFamily): TextStyle = copy(fontFamily = fontFamily)

/**
 * base defaults to Material's stock Typography, and a customised one can be passed to keep its
 * metrics while the font is swapped. The FontFamily is built once here and shared by all fifteen
 * styles.
 */
fun appTypographyFor(appFont: AppFontOption, base: Typography = Typography()): Typography {
    val family = appFont.toFontFamily()
    return base.copy(
        displayLarge = base.displayLarge.withFont(family),
        displayMedium = base.displayMedium.withFont(family),
        displaySmall = base.displaySmall.withFont(family),
        headlineLarge = base.headlineLarge.withFont(family),
        headlineMedium = base.headlineMedium.withFont(family),
        headlineSmall = base.headlineSmall.withFont(family),
        titleLarge = base.titleLarge.withFont(family),
        titleMedium = base.titleMedium.withFont(family),
        titleSmall = base.titleSmall.withFont(family),
        bodyLarge = base.bodyLarge.withFont(family),
        bodyMedium = base.bodyMedium.withFont(family),
        bodySmall = base.bodySmall.withFont(family),
        labelLarge = base.labelLarge.withFont(family),
        labelMedium = base.labelMedium.withFont(family),
        labelSmall = base.labelSmall.withFont(family),
    )
}
