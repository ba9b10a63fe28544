/*
 * Holds the privacy-policy label for the first-run welcome dialog as one composable lambda in an
 * object, shared by every use.
 */
package com.example.calendarapp.core.ui.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsFirstRunWelcomeDialogKt {

    /**
     * Black at 55% opacity, extra-light and underlined at 14sp; the RowScope receiver lets it
     * serve as a button's content.
     */
    internal val privacy_policy_button: @Composable RowScope.() -> Unit = {
        Text(
            text = "Политика конфиденциальности",
            color = Color.Black.copy(alpha = 0.55f),
            fontSize = 14.sp,
            fontWeight = FontWeight.ExtraLight,
            textDecoration = TextDecoration.Underline
        )
    }

}
