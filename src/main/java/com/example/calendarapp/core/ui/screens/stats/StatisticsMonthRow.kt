/*
 * Shows one month of statistics as a row, with the month name turned sideways in a narrow left
 * column and the caller's content filling the rest. The row takes its minimum intrinsic height, so
 * the 15 dp label column stretches to the content's height and centers the name in it.
 */
package com.example.calendarapp.core.ui.screens.stats

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.calendarapp.core.ui.theme.AppChromeTheme
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale

/**
 * Один месяц в общем списке с **вертикальной** подписью слева.
 *
 * Высота строки задаётся через `IntrinsicSize.Min`, а текстовый [Box] тянется на неё через
 * `fillMaxHeight`. Подпись: первая буква с большой, остальные как в локали.
 */
@Composable
fun StatisticsMonthRow(
    ym: YearMonth,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val colors = AppChromeTheme.colors
    // FULL_STANDALONE gives the form of the month name used on its own, which in some locales
    // differs from the form inside a date.
    val fullName = ym.month.getDisplayName(TextStyle.FULL_STANDALONE, Locale.getDefault())
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 5.dp)
            // Высота = макс. по дочерним.
            .height(IntrinsicSize.Min),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .width(15.dp)
                .fillMaxHeight(),
            contentAlignment = Alignment.Center,
        ) {
            // Only the first character is changed, so "январь" becomes "Январь" and an already
            // capitalized name stays as it is.
            val display = fullName.replaceFirstChar { c ->
                if (c.isLowerCase()) c.titlecase() else c.toString()
            }
            // The -90° turn happens only when drawing, so layout still measures the text lying
            // flat. With wrapping off and overflow visible, the long line spills past the 15 dp
            // box instead of wrapping or being cut.
            Text(
                text = display,
                modifier = Modifier
                    .graphicsLayer { rotationZ = -90f },
                color = colors.secondaryText,
                style = MaterialTheme.typography.bodyMedium,
                // Подпись в одну строку без переносов.
                overflow = TextOverflow.Visible,
                softWrap = false,
                maxLines = 1,
            )
        }
        Spacer(Modifier.width(5.dp))
        // weight(1f) gives the content all the width left after the 15 dp label, the 5 dp spacer
        // and 5 dp of padding on each side.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) { content() }
    }
}
