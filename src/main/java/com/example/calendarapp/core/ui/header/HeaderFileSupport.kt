/*
 * Positions a stored header image inside a crop area and draws it with Compose.
 * clampHeaderImageTransform sits at the center: it uses baseDisplaySize, rotatedBoundWidth/Height
 * and normalizeRotation to keep scale, rotation and offset in range, and HeaderFileImage calls it
 * on each cache build before drawing with the same cover-fit math. Two produceState helpers load a
 * stored bitmap by id and render a preview through HeaderFileStorage, each yielding null until a
 * result arrives or while an input is missing. HeaderRenderedBitmapSlice then copies one
 * viewport-sized window out of such a rendered bitmap.
 */
package com.example.calendarapp.core.ui.header

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

// Limits scale and offsets so the rotated, scaled image always covers the crop area.
internal fun clampHeaderImageTransform(
    sourceWidth: Int,
    sourceHeight: Int,
    cropWidth: Float,
    cropHeight: Float,
    transform: HeaderImageTransform,
): HeaderImageTransform {
    // Degenerate sizes return the transform as given, neither normalized nor clamped, since the
    // ratios below would divide by zero.
    if (cropWidth <= 0f || cropHeight <= 0f || sourceWidth <= 0 || sourceHeight <= 0) {
        return transform
    }

    val normalizedRotation = normalizeRotation(transform.rotationDegrees)
    val minScale = minimumScaleForCoverage(
        sourceWidth = sourceWidth,
        sourceHeight = sourceHeight,
        cropWidth = cropWidth,
        cropHeight = cropHeight,
        rotationDegrees = normalizedRotation,
    )
    // The upper limit of 8 is fixed, while the lower limit comes from minimumScaleForCoverage and
    // grows as the rotation moves away from 0 degrees.
    val clampedScale = transform.scale.coerceIn(minScale, 8f)

    val (baseDisplayWidth, baseDisplayHeight) = baseDisplaySize(
        sourceWidth = sourceWidth,
        sourceHeight = sourceHeight,
        cropWidth = cropWidth,
        cropHeight = cropHeight,
        transformScale = clampedScale,
    )
    // These are the crop's bounding box measured along the image's rotated axes; at 0 degrees they
    // equal the crop size.
    val rotatedWidth = rotatedBoundWidth(cropWidth, cropHeight, normalizedRotation)
    val rotatedHeight = rotatedBoundHeight(cropWidth, cropHeight, normalizedRotation)

    // This is half of the room left along each image axis once the crop, seen in the image's
    // rotated frame, is placed inside the image. For an image width of 150 and a crop bound of
    // 100, it is (150 - 100) / 2 = 25 pixels. It is floored at 0 so coerceIn never gets an
    // inverted range.
    val maxX =
        ((baseDisplayWidth - rotatedWidth) / 2f)
            .coerceAtLeast(0f)
    val maxY =
        ((baseDisplayHeight - rotatedHeight) / 2f)
            .coerceAtLeast(0f)

    // The offset is clamped along the image's own axes, then turned back into crop fractions.
    val radians = normalizedRotation * PI.toFloat() / 180f
    val cosR = cos(radians)
    val sinR = sin(radians)
    // Fractions are relative to the crop, so 0.5 on a 200 px wide crop is 100 px. With no
    // rotation, a 400x200 image in a 200x100 crop at scale 1.5 shows as 300x150, so maxX is 50,
    // that 100 px is clamped to 50 and comes back as 0.25.
    val offsetX = transform.offsetXFraction * cropWidth
    val offsetY = transform.offsetYFraction * cropHeight
    // Rotating the offset by the negative angle expresses it along the image's width and height,
    // which is where maxX and maxY apply.
    val imageX = (offsetX * cosR + offsetY * sinR).coerceIn(-maxX, maxX)
    val imageY = (-offsetX * sinR + offsetY * cosR).coerceIn(-maxY, maxY)

    // The clamped point is rotated back by the positive angle and divided by the crop size, so the
    // result is again in crop-relative fractions.
    return HeaderImageTransform(
        scale = clampedScale,
        rotationDegrees = normalizedRotation,
        offsetXFraction = (imageX * cosR - imageY * sinR) / cropWidth,
        offsetYFraction = (imageX * sinR + imageY * cosR) / cropHeight,
    )
}

@Composable
fun rememberStoredHeaderImageBitmap(imageId: String?): Bitmap? {
    val context = LocalContext.current
    // Keyed on context and imageId, the producer reruns when either changes; the caller sees null
    // until decoding finishes, and a null or blank id yields null.
    return produceState<Bitmap?>(initialValue = null, context, imageId) {
        value =
            if (imageId.isNullOrBlank()) {
                null
            } else {
                HeaderFileStorage.decodeStoredBitmap(context, imageId)
            }
    }.value
}

@Composable
fun rememberRenderedHeaderPreviewBitmap(
    sourceBitmap: Bitmap?,
    transform: HeaderImageTransform?,
    outputSize: IntSize?,
): Bitmap? =
    produceState<Bitmap?>(initialValue = null, sourceBitmap, transform, outputSize) {
        value =
            if (sourceBitmap == null || transform == null || outputSize == null) {
                null
            } else {
                // Rendering is moved to Dispatchers.Default, and the producer reruns whenever the
                // source, transform or output size changes.
                withContext(Dispatchers.Default) {
                    HeaderFileStorage.renderHeaderBitmap(
                        sourceBitmap = sourceBitmap,
                        outputSize = outputSize,
                        transform = transform,
                    )
                }
            }
    }.value

@Composable
fun HeaderRenderedBitmapSlice(
    renderedBitmap: Bitmap,
    referenceSize: IntSize,
    viewportOffsetPx: Offset,
    modifier: Modifier = Modifier,
) {
    val imageBitmap = remember(renderedBitmap) { renderedBitmap.asImageBitmap() }
    Box(
        modifier = modifier.drawWithCache {
            // The source window starts at the viewport offset, truncated to whole pixels and
            // clamped inside the bitmap.
            val srcOffset =
                IntOffset(
                    x = viewportOffsetPx.x.toInt().coerceIn(0, imageBitmap.width),
                    y = viewportOffsetPx.y.toInt().coerceIn(0, imageBitmap.height),
                )
            val dstSize =
                IntSize(
                    width = size.width.toInt().coerceAtLeast(1),
                    height = size.height.toInt().coerceAtLeast(1),
                )
            // The source size is cut to what remains right of and below the offset, but dstSize is
            // not, so a short source is stretched: with a 1000 px wide bitmap, an offset of 900
            // and a 200 px wide box, 100 source pixels fill 200.
            val availableSrcSize =
                IntSize(
                    width = dstSize.width.coerceAtMost(imageBitmap.width - srcOffset.x).coerceAtLeast(1),
                    height = dstSize.height.coerceAtMost(imageBitmap.height - srcOffset.y).coerceAtLeast(1),
                )

            onDrawBehind {
                drawImage(
                    image = imageBitmap,
                    srcOffset = srcOffset,
                    srcSize = availableSrcSize,
                    dstSize = dstSize,
                )
            }
        },
    )
}

@Composable
fun HeaderFileImage(
    sourceBitmap: Bitmap,
    transform: HeaderImageTransform,
    modifier: Modifier = Modifier,
    referenceCropSizeOverride: IntSize? = null,
    referenceViewportOffsetPx: Offset = Offset.Zero,
    clipToBounds: Boolean = true,
) {
    val imageBitmap = remember(sourceBitmap) { sourceBitmap.asImageBitmap() }
    val boundedModifier = if (clipToBounds) modifier.clipToBounds() else modifier
    Box(
        modifier = boundedModifier.drawWithCache {
            val viewportWidth = size.width.coerceAtLeast(1f)
            val viewportHeight = size.height.coerceAtLeast(1f)
            // The override lets the crop geometry differ from the drawn area, so this box can show
            // one part of a larger crop.
            val cropWidth = (referenceCropSizeOverride?.width?.toFloat() ?: viewportWidth).coerceAtLeast(1f)
            val cropHeight = (referenceCropSizeOverride?.height?.toFloat() ?: viewportHeight).coerceAtLeast(1f)
            val clampedTransform =
                clampHeaderImageTransform(
                    sourceWidth = sourceBitmap.width,
                    sourceHeight = sourceBitmap.height,
                    cropWidth = cropWidth,
                    cropHeight = cropHeight,
                    transform = transform,
                )
            // This is the cover-fit factor from baseDisplaySize times the clamped scale; a 400x200
            // source in a 200x100 crop at scale 1 draws 200x100.
            val coveringScale =
                maxOf(
                    cropWidth / sourceBitmap.width,
                    cropHeight / sourceBitmap.height,
                ) * clampedTransform.scale

            // The image center lands at the crop center plus the clamped offset, shifted by
            // referenceViewportOffsetPx.
            val dx = referenceViewportOffsetPx.x + cropWidth / 2f + clampedTransform.offsetXFraction * cropWidth
            val dy = referenceViewportOffsetPx.y + cropHeight / 2f + clampedTransform.offsetYFraction * cropHeight

            onDrawBehind {
                // Read from the inside out: the image is moved so its center sits at the origin,
                // scaled, rotated about that center, then moved to (dx, dy); the pivots at
                // Offset.Zero keep each step about the image center.
                translate(dx, dy) {
                    rotate(clampedTransform.rotationDegrees, pivot = Offset.Zero) {
                        scale(coveringScale, coveringScale, pivot = Offset.Zero) {
                            translate(-sourceBitmap.width / 2f, -sourceBitmap.height / 2f) {
                                drawImage(image = imageBitmap)
                            }
                        }
                    }
                }
            }
        },
        contentAlignment = Alignment.Center,
    ) {
        // The filling child makes the Box measure to the full constraints it receives, so the draw
        // area is not empty when the modifier sets no size.
        Box(Modifier.fillMaxSize())
    }
}

internal fun baseDisplaySize(
    sourceWidth: Int,
    sourceHeight: Int,
    cropWidth: Float,
    cropHeight: Float,
    transformScale: Float,
): Pair<Float, Float> {
    // The larger ratio makes the image cover the crop at scale 1: a 400x300 source in a 200x100
    // crop gets 0.5 and shows as 200x150.
    val coverageScale =
        maxOf(
            cropWidth / sourceWidth,
            cropHeight / sourceHeight,
        )
    return (sourceWidth * coverageScale * transformScale) to
        (sourceHeight * coverageScale * transformScale)
}

// Smallest scale at which the rotated image still fills the crop area.
private fun minimumScaleForCoverage(
    sourceWidth: Int,
    sourceHeight: Int,
    cropWidth: Float,
    cropHeight: Float,
    rotationDegrees: Float,
): Float {
    val (displayWidth, displayHeight) =
        baseDisplaySize(
            sourceWidth = sourceWidth,
            sourceHeight = sourceHeight,
            cropWidth = cropWidth,
            cropHeight = cropHeight,
            transformScale = 1f,
        )
    // At 90 degrees a 200x100 crop bounds to 100 wide and 200 tall; against a 200x100 display this
    // gives max(0.5, 2) = 2.
    val boundWidth = rotatedBoundWidth(cropWidth, cropHeight, rotationDegrees)
    val boundHeight = rotatedBoundHeight(cropWidth, cropHeight, rotationDegrees)
    // Floored at 1 because the cover-fit size already fills an unrotated crop. At 0 degrees, the
    // crop bound equals the crop size, so the result is exactly 1.
    return maxOf(
        boundWidth / displayWidth,
        boundHeight / displayHeight,
    ).coerceAtLeast(1f)
}

internal fun rotatedBoundWidth(
    width: Float,
    height: Float,
    rotationDegrees: Float,
): Float {
    val radians = rotationDegrees * PI.toFloat() / 180f
    // This is the width of the axis-aligned box around a width x height rectangle turned by the
    // angle; abs keeps it positive in every quadrant, and a 100x100 square at 45 degrees gives
    // about 141.4.
    return abs(width * cos(radians)) + abs(height * sin(radians))
}

internal fun rotatedBoundHeight(
    width: Float,
    height: Float,
    rotationDegrees: Float,
): Float {
    val radians = rotationDegrees * PI.toFloat() / 180f
    // This is the same box's height, with sine and cosine swapped, so at 90 degrees width and
    // height trade places.
    return abs(width * sin(radians)) + abs(height * cos(radians))
}

private fun normalizeRotation(rotationDegrees: Float): Float {
    // Kotlin's % keeps the dividend's sign, so values lie between -360 and 360 before folding: 270
    // becomes -90, -200 becomes 160, and exactly 180 or -180 is left as is, giving -180..180.
    val normalized = rotationDegrees % 360f
    return when {
        normalized > 180f -> normalized - 360f
        normalized < -180f -> normalized + 360f
        else -> normalized
    }
}
