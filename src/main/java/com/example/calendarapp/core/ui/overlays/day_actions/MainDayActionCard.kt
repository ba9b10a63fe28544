/*
 * Shows a day's action card: a centered heading, a fixed gap and an explanatory paragraph, all
 * inside CenteredActionCard, which receives onClose.
 */
package com.example.calendarapp.core.ui.overlays.day_actions

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.calendarapp.core.ui.theme.AppChromeTheme

@Composable
fun MainDayActionCard(onClose: () -> Unit) {
    // Read once per composition and used only for the body paragraph's secondaryText color.
    val colors = AppChromeTheme.colors

    CenteredActionCard(onClose) {
        // The heading color comes from DayActionBaseTextColor rather than the theme colors
        // read above.
        Text(
            text = "Что сделать с этим днем?",
            color = DayActionBaseTextColor,
            fontSize = 16.sp,
            textAlign = TextAlign.Center
        )

        // A fixed 50 dp gap separates the heading from the body.
        Spacer(Modifier.height(50.dp))

        // With no textAlign set, this paragraph keeps Text's default alignment instead of being
        // centered like the heading.
        Text(
            text = "Пока это просто стандартный календарь для заметок на отдельную тему. Присылайте на нашу почту предложения, как бы вы хотели использовать стандартный календарь",
            color = colors.secondaryText,
            fontSize = 16.sp
        )
    }
}
