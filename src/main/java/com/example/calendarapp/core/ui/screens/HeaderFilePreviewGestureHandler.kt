/*
 * Turns pan, pinch and rotate gestures over a header image preview into clamped transform updates.
 * On each event the handler reads the current preview state, applies the gesture deltas to its
 * transform, clamps the result and hands it to the callback. Deltas only build on one another if
 * the callback writes the new transform back into that state.
 */
package com.example.calendarapp.core.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.example.calendarapp.core.ui.header.HeaderFilePreviewState
import com.example.calendarapp.core.ui.header.HeaderImageTransform
import com.example.calendarapp.core.ui.header.clampHeaderImageTransform

internal class HeaderFilePreviewGestureHandler(
    private val sourceBitmap: Bitmap?,
    private val latestPreviewState: State<HeaderFilePreviewState?>,
    private val frameWidth: Float,
    private val frameHeight: Float,
    private val onHeaderFileTransformChange: (HeaderImageTransform) -> Unit
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
            // A missing source bitmap leaves no size to clamp against, so gesture detection never
            // starts.
            val bitmap = sourceBitmap ?: return
            detectTransformGestures { _, pan, zoom, rotation ->
                val latest = latestPreviewState.value ?: return@detectTransformGestures
                // Pan is stored as a fraction of the frame size.
                val nextTransform =
                    latest.transform.copy(
                        scale = latest.transform.scale * zoom,
                        rotationDegrees = latest.transform.rotationDegrees + rotation,
                        offsetXFraction = latest.transform.offsetXFraction + pan.x / frameWidth,
                        offsetYFraction = latest.transform.offsetYFraction + pan.y / frameHeight
                    )
                // The callback only ever receives the clamped transform, which is fitted to the
                // bitmap and frame sizes, and never the raw sum.
                onHeaderFileTransformChange(
                    clampHeaderImageTransform(
                        bitmap.width,
                        bitmap.height,
                        frameWidth,
                        frameHeight,
                        nextTransform
                    )
                )
            }
        }
}
