/*
 * Draws app header backgrounds in Compose, either as a bare strip or as a surface that hosts
 * header content. Both public entry points resolve style settings from an override or from
 * AppChromeTheme, then pass them to AnimatedHeaderBackground. That function either crossfades
 * between settings or draws them directly. Each background stacks three things: a colour or
 * gradient drawn behind, an optional file bitmap slice, and an optional pattern drawable.
 * gradientLineForAngle supplies the gradient geometry, and headerBackground caches it for each
 * draw size.
 */
package com.example.calendarapp.core.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.example.calendarapp.core.ui.header.HeaderFilePreviewState
import com.example.calendarapp.core.ui.header.HeaderRenderedBitmapSlice
import com.example.calendarapp.core.ui.header.rememberRenderedHeaderPreviewBitmap
import com.example.calendarapp.core.ui.header.rememberStoredHeaderImageBitmap
import com.example.calendarapp.core.ui.theme.AppChromeTheme
import com.example.calendarapp.core.ui.theme.HeaderStyleMode
import com.example.calendarapp.core.ui.theme.HeaderStyleSettings
import com.example.calendarapp.core.ui.theme.toComposeColorOr
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * Fills the width and clips to its bounds. It draws only the background and any file image,
 * because it passes includePattern = false, so the pattern drawable never appears in a strip.
 */
@Composable
fun HeaderPatternStrip(
    containerColor: Color,
    modifier: Modifier = Modifier,
    applyDarkScrim: Boolean = false,
    styleOverride: HeaderStyleSettings? = null,
    filePreviewState: HeaderFilePreviewState? = null,
    fileReferenceSize: IntSize? = null,
    fileViewportOffsetPx: Offset = Offset.Zero
) {
    val headerStyleSettings = styleOverride ?: AppChromeTheme.headerStyleSettings
    // Only theme-driven settings crossfade, so an explicit override or a live file preview redraws
    // at once with no transition.
    val shouldAnimate = styleOverride == null && filePreviewState == null

    Box(
        modifier = modifier
            .fillMaxWidth()
            .clipToBounds(),
        contentAlignment = Alignment.TopStart
    ) {
        AnimatedHeaderBackground(
            containerColor = containerColor,
            headerStyleSettings = headerStyleSettings,
            animate = shouldAnimate,
            includePattern = false,
            filePreviewState = filePreviewState,
            fileReferenceSize = fileReferenceSize,
            fileViewportOffsetPx = fileViewportOffsetPx,
            modifier = Modifier.matchParentSize()
        )
        // This scrim is a plain black layer at 24% alpha over the whole strip, a little lighter
        // than the 28% used in HeaderPatternSurface.
        if (applyDarkScrim) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.24f))
            )
        }
    }
}

/**
 * Same background pipeline as HeaderPatternStrip, but inside a transparent Surface so
 * shadowElevation can cast a shadow. The pattern layer is enabled here, and caller content is
 * placed in the same Box.
 */
@Composable
fun HeaderPatternSurface(
    containerColor: Color,
    modifier: Modifier = Modifier,
    shadowElevation: Dp = 0.dp,
    applyDarkScrim: Boolean = false,
    styleOverride: HeaderStyleSettings? = null,
    filePreviewState: HeaderFilePreviewState? = null,
    fileReferenceSize: IntSize? = null,
    fileViewportOffsetPx: Offset = Offset.Zero,
    content: @Composable BoxScope.() -> Unit
) {
    val headerStyleSettings = styleOverride ?: AppChromeTheme.headerStyleSettings
    val shouldAnimate = styleOverride == null && filePreviewState == null

    // The Surface colour is transparent because the visible fill comes entirely from the
    // background layer below.
    Surface(
        modifier = modifier,
        color = Color.Transparent,
        shadowElevation = shadowElevation
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clipToBounds(),
            contentAlignment = Alignment.TopStart
        ) {
            AnimatedHeaderBackground(
                containerColor = containerColor,
                headerStyleSettings = headerStyleSettings,
                animate = shouldAnimate,
                includePattern = true,
                filePreviewState = filePreviewState,
                fileReferenceSize = fileReferenceSize,
                fileViewportOffsetPx = fileViewportOffsetPx,
                modifier = Modifier.matchParentSize()
            )
            // The scrim sits above the background but below content, so only the decoration is
            // darkened and the header content keeps full contrast.
            if (applyDarkScrim) {
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .background(Color.Black.copy(alpha = 0.28f))
                )
            }
            // Content is emitted last so it draws on top of the background, image and scrim
            // layers.
            content()
        }
    }
}

/**
 * Chooses between an animated and a direct background for the given settings.
 */
@Composable
private fun AnimatedHeaderBackground(
    containerColor: Color,
    headerStyleSettings: HeaderStyleSettings,
    animate: Boolean,
    includePattern: Boolean,
    filePreviewState: HeaderFilePreviewState?,
    fileReferenceSize: IntSize?,
    fileViewportOffsetPx: Offset,
    modifier: Modifier = Modifier
) {
    if (animate) {
        // Keyed on the settings value, so any change to headerStyleSettings fades the new layer in
        // over 520 ms while the old one fades out over 360 ms.
        AnimatedContent(
            targetState = headerStyleSettings,
            modifier = modifier,
            transitionSpec = {
                fadeIn(animationSpec = tween(durationMillis = 520)) togetherWith
                    fadeOut(animationSpec = tween(durationMillis = 360))
            },
            label = "headerBackgroundChange"
        ) { targetStyleSettings ->
            HeaderBackgroundLayer(
                containerColor = containerColor,
                settings = targetStyleSettings,
                includePattern = includePattern,
                filePreviewState = null,
                fileReferenceSize = fileReferenceSize,
                fileViewportOffsetPx = fileViewportOffsetPx,
                modifier = Modifier.fillMaxSize()
            )
        }
    } else {
        // Direct path used for overrides and previews; filePreviewState is forwarded only here,
        // since the animated branch runs only when it is null.
        HeaderBackgroundLayer(
            containerColor = containerColor,
            settings = headerStyleSettings,
            includePattern = includePattern,
            filePreviewState = filePreviewState,
            fileReferenceSize = fileReferenceSize,
            fileViewportOffsetPx = fileViewportOffsetPx,
            modifier = modifier
        )
    }
}

/**
 * Stacks the drawn colour or gradient (via headerBackground), then the image layer, then the
 * pattern, all aligned to the top start.
 */
@Composable
private fun HeaderBackgroundLayer(
    containerColor: Color,
    settings: HeaderStyleSettings,
    includePattern: Boolean,
    filePreviewState: HeaderFilePreviewState?,
    fileReferenceSize: IntSize?,
    fileViewportOffsetPx: Offset,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier.headerBackground(containerColor = containerColor, settings = settings),
        contentAlignment = Alignment.TopStart
    ) {
        HeaderBackgroundImageLayer(
            settings = settings,
            filePreviewState = filePreviewState,
            fileReferenceSize = fileReferenceSize,
            fileViewportOffsetPx = fileViewportOffsetPx,
            modifier = Modifier.matchParentSize()
        )
        // The pattern needs both the caller's includePattern flag and Pattern mode;
        // ContentScale.Crop fills the box without distorting the drawable.
        if (includePattern && settings.styleMode == HeaderStyleMode.Pattern) {
            val patternPainter = painterResource(id = settings.patternMode.drawableResId)
            Image(
                painter = patternPainter,
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop
            )
        }
    }
}

/**
 * Builds colours and the brush inside drawWithCache, so they are rebuilt when the draw size
 * changes and reused by onDrawBehind on each frame.
 */
private fun Modifier.headerBackground(
    containerColor: Color,
    settings: HeaderStyleSettings
): Modifier = drawWithCache {
    // Both gradient ends and the solid colour are parsed from hex strings, with containerColor
    // passed as the fallback.
    val startColor = settings.gradientStartColorHex.toComposeColorOr(fallbackColor = containerColor)
    val endColor = settings.gradientEndColorHex.toComposeColorOr(fallbackColor = containerColor)
    val midpoint = settings.gradientMidpoint.coerceIn(0f, 1f)
    val softness = settings.gradientSoftness.coerceIn(0f, 1f)
    val angleDegrees = settings.gradientAngleDegrees.coerceIn(0f, 360f)
    val halfSoft = softness / 2f
    // The blend band is centred on midpoint with width equal to softness. For example, midpoint
    // 0.5 and softness 0.4 give halfSoft 0.2, startStop 0.3 and endStop 0.7. The start colour is
    // then solid up to 0.3, blends until 0.7, and the end colour stays solid after that.
    val startStop = (midpoint - halfSoft).coerceIn(0f, 1f)
    val endStop = (midpoint + halfSoft).coerceIn(0f, 1f)
    // Keep the color stops strictly increasing when the softness collapses them.
    val midStop = if (endStop <= startStop) {
        (startStop + 0.001f).coerceAtMost(1f)
    } else {
        endStop
    }
    val (start, end) = gradientLineForAngle(
        width = size.width,
        height = size.height,
        angleDegrees = angleDegrees
    )
    // Uses four stops: start colour at 0 and at startStop, end colour at midStop and at 1, so only
    // the band between them blends.
    val brush = Brush.linearGradient(
        0f to startColor,
        startStop to startColor,
        midStop to endColor,
        1f to endColor,
        start = start,
        end = end
    )
    val solidColor = settings.solidColorHex.toComposeColorOr(fallbackColor = containerColor)

    onDrawBehind {
        // Pattern and File modes, along with any other mode, paint containerColor here as a base
        // beneath the image or pattern layer.
        when (settings.styleMode) {
            HeaderStyleMode.Gradient -> drawRect(brush)
            HeaderStyleMode.Solid -> drawRect(solidColor)
            else -> drawRect(containerColor)
        }
    }
}

/**
 * Chooses which bitmap, if any, is shown behind the pattern, and crops it to the viewport through
 * HeaderRenderedBitmapSlice.
 */
@Composable
private fun HeaderBackgroundImageLayer(
    settings: HeaderStyleSettings,
    filePreviewState: HeaderFilePreviewState?,
    fileReferenceSize: IntSize?,
    fileViewportOffsetPx: Offset,
    modifier: Modifier = Modifier
) {
    // Called on every composition, with null inputs when there is no preview, so the result is
    // null in that case.
    val renderedFileBitmap = rememberRenderedHeaderPreviewBitmap(
        sourceBitmap = filePreviewState?.sourceBitmap,
        transform = filePreviewState?.transform,
        outputSize = fileReferenceSize
    )

    when {
        // A live preview takes precedence over the stored image regardless of styleMode, but only
        // once its rendered bitmap and the reference size are both available.
        filePreviewState != null && renderedFileBitmap != null && fileReferenceSize != null -> {
            HeaderRenderedBitmapSlice(
                renderedBitmap = renderedFileBitmap,
                referenceSize = fileReferenceSize,
                viewportOffsetPx = fileViewportOffsetPx,
                modifier = modifier
            )
        }

        // Without a reference size, no image is drawn at all. If the stored bitmap is null, this
        // branch draws nothing and the colour from headerBackground shows through.
        settings.styleMode == HeaderStyleMode.File && fileReferenceSize != null -> {
            val storedBitmap = rememberStoredHeaderImageBitmap(settings.fileImageId)
            if (storedBitmap != null) {
                HeaderRenderedBitmapSlice(
                    renderedBitmap = storedBitmap,
                    referenceSize = fileReferenceSize,
                    viewportOffsetPx = fileViewportOffsetPx,
                    modifier = modifier
                )
            }
        }
    }
}

// Start and end points of a gradient line through the center at the given angle,
// long enough to cover the whole rectangle.
private fun gradientLineForAngle(
    width: Float,
    height: Float,
    angleDegrees: Float
): Pair<Offset, Offset> {
    // Screen y points down, so increasing angles turn clockwise: 0° runs left to right and 90°
    // runs top to bottom.
    val angleRad = Math.toRadians(angleDegrees.toDouble())
    val dx = cos(angleRad).toFloat()
    val dy = sin(angleRad).toFloat()
    // This is half the rectangle's extent along the direction, so the far corners land exactly on
    // the line's ends. For example, at 200×100 and 45°, dx = dy ≈ 0.7071 and halfProjection ≈
    // (141.42 + 70.71) / 2 ≈ 106.07. The direction is then about (75, 75), giving a start of (25,
    // -25) and an end of (175, 125) from the centre (100, 50).
    val halfProjection = (abs(width * dx) + abs(height * dy)) / 2f
    val center = Offset(width / 2f, height / 2f)
    val direction = Offset(dx * halfProjection, dy * halfProjection)
    return (center - direction) to (center + direction)
}
