/*
 * Holds ready-made composable lambdas for the tour overlay's icons and button labels. Each lambda
 * is stored once in an object, so every reference gets the same instance. The RowScope receivers
 * let the label lambdas be passed as content to Row-based composables such as buttons.
 */
package com.example.calendarapp.core.ui.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsAppTourOverlayKt {

    /**
     * Small 18dp icon in black at 68% opacity; the content description gives screen readers a
     * label for closing the tour.
     */
    internal val close_icon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Закрыть экскурсию",
            modifier = Modifier.size(18.dp),
            tint = Color.Black.copy(alpha = 0.68f)
        )
    }

    /**
     * Light 17sp text, styled exactly like yes_button so the two choices match.
     */
    internal val no_button: @Composable RowScope.() -> Unit = {
        Text(
            text = "Нет",
            fontSize = 17.sp,
            fontWeight = FontWeight.Light
        )
    }

    internal val yes_button: @Composable RowScope.() -> Unit = {
        Text(
            text = "Да",
            fontSize = 17.sp,
            fontWeight = FontWeight.Light
        )
    }

    /**
     * Fills the size its caller gives it; the null content description marks it as decorative for
     * accessibility.
     */
    internal val more_vert_icon: @Composable (String) -> Unit = {
        Icon(
            imageVector = Icons.Default.MoreVert,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            tint = Color.Black.copy(alpha = 0.82f)
        )
    }

}
