/*
 * Shows a small floating delete button above a long-pressed element, centred on the press's x
 * position and clamped to the element's width. The caller owns the visible flag: a tap on the
 * button calls onDelete, and a dismissal calls onDismissRequest. Neither hides the popup here, so
 * the caller must set visible to false. The content fades and scales in once, after the popup
 * first composes.
 */
package com.example.calendarapp.core.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import com.example.calendarapp.core.ui.theme.AppChromeTheme

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

@Composable
fun LongPressDeletePopup(
    visible: Boolean,
    pressX: Int,
    anchorWidth: Int,
    onDismissRequest: () -> Unit,
    onDelete: () -> Unit
) {
    // Returning before remember drops contentVisible when hidden, so each new showing starts from
    // false and replays the enter animation.
    if (!visible) return

    val colors = AppChromeTheme.colors
    val density = LocalDensity.current
    // This must match the Surface's 96.dp width below, or the centring maths will not line up with
    // the drawn button.
    val popupWidth = with(density) { 96.dp.roundToPx() }
    // A negative y offset lifts the popup 42dp above the anchor's top edge.
    val popupHeight = with(density) { (-42).dp.roundToPx() }

    // Center the popup on the press point while keeping it inside the anchor bounds.
    val safeX = (pressX - popupWidth / 2).coerceIn(0, (anchorWidth - popupWidth).coerceAtLeast(0))
    // Starts false so AnimatedVisibility has a hidden-to-visible change to animate.
    var contentVisible by remember { mutableStateOf(false) }

    // Flip visibility after the first composition so the enter animation runs.
    LaunchedEffect(Unit) {
        contentVisible = true
    }

    // With focusable set, back presses and taps outside reach onDismissRequest.
    Popup(
        alignment = Alignment.TopStart,
        offset = IntOffset(x = safeX, y = popupHeight),
        onDismissRequest = onDismissRequest,
        properties = PopupProperties(focusable = true)
    ) {
        // Scaling from 84% around the bottom centre makes the button appear to grow out of the
        // pointer below it.
        AnimatedVisibility(
            visible = contentVisible,
            enter = fadeIn(animationSpec = tween(130)) +
                scaleIn(
                    animationSpec = tween(170),
                    initialScale = 0.84f,
                    transformOrigin = TransformOrigin(0.5f, 1f)
                )
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Surface(
                    modifier = Modifier
                        .width(96.dp)
                        .height(34.dp)
                        .clickable(onClick = onDelete),
                    shape = RoundedCornerShape(10.dp),
                    color = colors.menuSurface,
                    shadowElevation = 6.dp,
                    border = BorderStroke(1.dp, colors.cardBorder)
                ) {
                    Box(contentAlignment = Alignment.Center) {
                        Text(
                            text = "Удалить",
                            color = colors.primaryText,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }

                // A 10dp square rotated 45 degrees draws as a diamond beneath the button, pointing
                // down at the press point in the same surface colour.
                Box(
                    modifier = Modifier
                        .size(10.dp)
                        .rotate(45f)
                        .background(colors.menuSurface)
                )
            }
        }
    }
}
