/*
 * Holds one composable close-icon lambda for the calendar help overlay, stored once in an object
 * so each use shares the same instance.
 */
package com.example.calendarapp.core.ui.onboarding

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsCalendarHelpOverlayKt {

    /**
     * White tint at 92% opacity and 22dp, larger than the tour overlay's 18dp black close icon.
     */
    internal val close_icon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Закрыть",
            modifier = Modifier.size(22.dp),
            tint = Color.White.copy(alpha = 0.92f)
        )
    }

}
