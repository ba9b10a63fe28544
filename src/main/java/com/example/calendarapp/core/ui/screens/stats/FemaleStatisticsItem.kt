/*
 * Adds one lazy-list item per cycle. Each item passes the cycle's range title to
 * StatisticsCycleRow and shows its stats card with a copy callback. The callback puts the given
 * text on the clipboard and confirms with a short toast.
 */
package com.example.calendarapp.core.ui.screens.stats

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

internal fun LazyListScope.femaleStatisticsItem(
    filteredCycles: List<FemaleCycleStats>,
    clip: ClipboardManager,
    ctx: Context
) {
    // An empty list adds no items.
    items(filteredCycles) { stats ->
        StatisticsCycleRow(stats.rangeTitle) {
            // Фиксируем clip/ctx, чтобы не пересоздавать лямбду.
            val onCopy: (String) -> Unit = remember(clip, ctx) {
                { text ->
                    clip.setText(AnnotatedString(text))
                    // The toast uses the context captured with the clipboard.
                    Toast.makeText(ctx, "Скопировано", Toast.LENGTH_SHORT).show()
                }
            }

            FemaleCycleStatsCard(stats, onCopy)
        }
    }
}
