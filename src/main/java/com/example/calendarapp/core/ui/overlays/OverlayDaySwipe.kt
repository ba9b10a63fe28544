/*
 * Turns a finished horizontal drag into a left or right swipe callback. Drag distance is summed
 * over the whole gesture and compared with a pixel threshold when the finger lifts.
 */
package com.example.calendarapp.core.ui.overlays

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput

fun Modifier.daySwipeNavigation(
    enabled: Boolean = true,
    swipeThresholdPx: Float = 120f,
    onSwipeLeft: () -> Unit = {},
    onSwipeRight: () -> Unit = {}
): Modifier = if (!enabled) this else pointerInput(onSwipeLeft, onSwipeRight, swipeThresholdPx) {
    // Horizontal distance dragged in the current gesture; negative means leftwards
    var totalDrag = 0f
    // The running total is reset on both cancel and end, so each gesture is measured from zero.
    detectHorizontalDragGestures(
        onHorizontalDrag = { change, dragAmount ->
            totalDrag += dragAmount
            change.consume()
        },
        onDragCancel = { totalDrag = 0f },
        onDragEnd = {
            when {
                // With the default 120 px, a net drag of -150 fires onSwipeLeft, while a net drag
                // of 80 in either direction fires nothing.
                totalDrag <= -swipeThresholdPx -> onSwipeLeft()
                totalDrag >= swipeThresholdPx -> onSwipeRight()
            }
            totalDrag = 0f
        }
    )
}
