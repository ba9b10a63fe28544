/*
 * Renders one lazy-list item by index: it takes that month's stats from items, shows them in a
 * month row, and gives the card a copy callback that puts text on the clipboard and shows a short
 * toast.
 */
package com.example.calendarapp.core.ui.screens.stats

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

// Элемент списка: строка месяца с карточкой статистики, текст которой можно скопировать в буфер обмена.
private class IntimateItemsContent(
    private val items: List<IntimateMonthStats>,
    private val clipboard: ClipboardManager,
    private val context: Context,
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val ms = items[index]
        StatisticsMonthRow(ms.ym) {
            // Keying remember on clipboard and context keeps the same lambda across
            // recompositions, so the card gets a new callback only when either of them changes.
            val onCopy = remember(clipboard, context) {
                { text: String ->
                    clipboard.setText(AnnotatedString(text))
                    Toast.makeText(context, "Скопировано", Toast.LENGTH_SHORT).show()
                }
            }
            IntimateMonthStatsCard(ms, onCopy)
        }
    }
}
