/*
 * Paints the calendar screen background under caller content as a solid color, a linear gradient
 * or a stored image. CalendarBackgroundLayer renders directly in preview, and crossfades through
 * AnimatedContent otherwise; both paths go through CalendarBackgroundVisual. That function looks
 * up the bitmap first, because resolvedCalendarBackgroundSettings needs to know whether an image
 * exists before choosing the effective style. It then paints the color or gradient base with
 * calendarBackgroundBase and overlays any image on top.
 */
package com.example.calendarapp.core.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import com.example.calendarapp.core.ui.background.rememberStoredCalendarBackgroundBitmap
import com.example.calendarapp.core.ui.header.HeaderFileImage
import com.example.calendarapp.core.ui.header.HeaderFilePreviewState
import com.example.calendarapp.core.ui.theme.AppChromeTheme
import com.example.calendarapp.core.ui.theme.CalendarBackgroundSettings
import com.example.calendarapp.core.ui.theme.CalendarBackgroundStyleMode
import com.example.calendarapp.core.ui.theme.toComposeColorOr
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun CalendarBackgroundLayer(
    settings: CalendarBackgroundSettings,
    modifier: Modifier = Modifier,
    filePreviewState: HeaderFilePreviewState? = null,
    previewMode: Boolean = false,
    content: @Composable BoxScope.() -> Unit = {}
) {
    val colors = AppChromeTheme.colors
    Box(
        modifier = modifier.background(colors.screenBackground),
        contentAlignment = Alignment.TopStart
    ) {
        // Preview paths skip AnimatedContent, so edits show at once without a fade.
        if (previewMode || filePreviewState != null) {
            CalendarBackgroundVisual(
                settings = settings,
                fallbackColor = colors.screenBackground,
                filePreviewState = filePreviewState,
                previewMode = previewMode
            )
        } else {
            // A new settings value that is not equal to the previous one fades the new background
            // in over 520 ms while the old one fades out over 360 ms. matchParentSize sizes the
            // animation to the Box without affecting the Box's own measurement.
            AnimatedContent(
                targetState = settings,
                modifier = Modifier.matchParentSize(),
                transitionSpec = {
                    fadeIn(
                        animationSpec = tween(durationMillis = 520)
                    ) togetherWith fadeOut(
                        animationSpec = tween(durationMillis = 360)
                    )
                },
                label = "calendarBackgroundChange"
            ) { targetSettings ->
                CalendarBackgroundVisual(
                    settings = targetSettings,
                    fallbackColor = colors.screenBackground
                )
            }
        }
        // Called after the background, so the content draws above it.
        content()
    }
}

@Composable
private fun CalendarBackgroundVisual(
    settings: CalendarBackgroundSettings,
    fallbackColor: androidx.compose.ui.graphics.Color,
    filePreviewState: HeaderFilePreviewState? = null,
    previewMode: Boolean = false
) {
    // The id is passed only in File mode; every other mode passes null.
    val fileBitmap = rememberStoredCalendarBackgroundBitmap(
        imageId = settings.fileImageId
            .takeIf { settings.styleMode == CalendarBackgroundStyleMode.File }
    )
    // A preview image counts as available even when no stored bitmap was loaded.
    val displaySettings = resolvedCalendarBackgroundSettings(
        settings = settings,
        hasFileImage = filePreviewState != null || fileBitmap != null,
        previewMode = previewMode
    )
    Box(
        modifier = Modifier
            .fillMaxSize()
            .calendarBackgroundBase(displaySettings, fallbackColor),
        contentAlignment = Alignment.TopStart
    ) {
        when {
            // The preview image takes priority over the stored bitmap and uses the raw settings
            // alpha rather than the resolved one.
            filePreviewState != null -> {
                HeaderFileImage(
                    sourceBitmap = filePreviewState.sourceBitmap,
                    transform = filePreviewState.transform,
                    modifier = Modifier
                        .fillMaxSize()
                        .backgroundAlpha(settings.backgroundAlpha),
                    clipToBounds = true
                )
            }
            // This checks the resolved mode, so a File setting that fell back to another style
            // draws no image.
            displaySettings.styleMode == CalendarBackgroundStyleMode.File &&
                fileBitmap != null -> {
                HeaderFileImage(
                    sourceBitmap = fileBitmap,
                    transform = displaySettings.fileTransform,
                    modifier = Modifier
                        .fillMaxSize()
                        .backgroundAlpha(displaySettings.backgroundAlpha),
                    clipToBounds = true
                )
            }
        }
    }
}

private fun Modifier.backgroundAlpha(alpha: Float): Modifier {
    // Out-of-range values are clamped, for example 1.4 becomes 1 and -0.2 becomes 0.
    return graphicsLayer(alpha = alpha.coerceIn(0f, 1f))
}

private fun Modifier.calendarBackgroundBase(
    settings: CalendarBackgroundSettings,
    fallbackColor: androidx.compose.ui.graphics.Color
): Modifier {
    // drawWithCache reruns this block only when the size changes, so colors and the brush are not
    // rebuilt on every draw.
    return drawWithCache {
        val gradientStartColor = settings.gradientStartColorHex
            .toComposeColorOr(fallbackColor)
        val gradientEndColor = settings.gradientEndColorHex.toComposeColorOr(fallbackColor)
        val midpoint = settings.gradientMidpoint.coerceIn(0f, 1f)
        val softness = settings.gradientSoftness.coerceIn(0f, 1f)
        val angleDegrees = settings.gradientAngleDegrees.coerceIn(0f, 360f)
        val midpointBlendRadius = softness / 2f
        // For example, midpoint 0.5 and softness 0.4 give a radius of 0.2, so softStart is 0.3 and
        // softEnd is 0.7. The start color is solid up to 0.3, the colors blend up to 0.7, and the
        // end color is solid beyond that.
        val softStart = (midpoint - midpointBlendRadius).coerceIn(0f, 1f)
        val softEnd = (midpoint + midpointBlendRadius).coerceIn(0f, 1f)
        val hardStop = (softStart + 0.001f).coerceAtMost(1f)
        // When softness is 0, softStart and softEnd are both equal to the midpoint. The end stop
        // then moves to hardStop, just 0.001 past the start, which gives a near-hard edge. If
        // softStart is already 1, hardStop stays at 1.
        val resolvedSoftEnd = if (softEnd <= softStart) hardStop else softEnd
        val gradientLine = gradientLineForAngle(
            width = size.width,
            height = size.height,
            angleDegrees = angleDegrees
        )
        val brush = Brush.linearGradient(
            colorStops = arrayOf(
                0f to gradientStartColor,
                softStart to gradientStartColor,
                resolvedSoftEnd to gradientEndColor,
                1f to gradientEndColor
            ),
            start = gradientLine.first,
            end = gradientLine.second
        )
        val solidColor = settings.solidColorHex.toComposeColorOr(fallbackColor)
        onDrawBehind {
            when (settings.styleMode) {
                CalendarBackgroundStyleMode.Solid -> {
                    drawRect(color = solidColor, alpha = settings.backgroundAlpha.coerceIn(0f, 1f))
                }
                CalendarBackgroundStyleMode.Gradient -> {
                    drawRect(brush = brush, alpha = settings.backgroundAlpha.coerceIn(0f, 1f))
                }
                // File mode paints nothing here; the image is drawn by the overlay in
                // CalendarBackgroundVisual.
                CalendarBackgroundStyleMode.File -> Unit
            }
        }
    }
}

private fun resolvedCalendarBackgroundSettings(
    settings: CalendarBackgroundSettings,
    hasFileImage: Boolean,
    previewMode: Boolean
): CalendarBackgroundSettings {
    // Outside preview, a disabled background becomes opaque black in Solid mode, which also rules
    // out the image branch.
    if (!settings.isEnabled && !previewMode) {
        return settings.copy(
            isEnabled = false,
            styleMode = CalendarBackgroundStyleMode.Solid,
            solidColorHex = "#000000",
            backgroundAlpha = 1f
        )
    }
    // A file style without a loadable image falls back to the last non-file style.
    return when {
        settings.styleMode == CalendarBackgroundStyleMode.File && !hasFileImage -> {
            // This falls back to the stored lastNonFileStyleMode, keeping the other settings
            // unchanged.
            settings.copy(styleMode = settings.lastNonFileStyleMode)
        }
        else -> settings
    }
}

// Start and end points of a gradient through the center at the given angle, spanning the projected size.
private fun gradientLineForAngle(
    width: Float,
    height: Float,
    angleDegrees: Float
): Pair<Offset, Offset> {
    val radians = Math.toRadians(angleDegrees.toDouble())
    val cosine = cos(radians).toFloat()
    val sine = sin(radians).toFloat()
    // Projecting the rectangle onto the gradient direction makes the gradient span from one
    // extreme corner to the opposite one. For example, at 45 degrees on a 200 by 100 box, (141.4 +
    // 70.7) / 2 gives a half-length of about 106.
    val halfProjectedLength = (abs(width * cosine) + abs(height * sine)) / 2f
    val center = Offset(width / 2f, height / 2f)
    val offsetStep = Offset(
        x = cosine * halfProjectedLength,
        y = sine * halfProjectedLength
    )
    // For a 200 by 100 box at 0 degrees the line runs from (0, 50) to (200, 50). At 90 degrees it
    // runs from (100, 0) to (100, 100), pointing down because y grows downward.
    return Pair(center - offsetStep, center + offsetStep)
}
