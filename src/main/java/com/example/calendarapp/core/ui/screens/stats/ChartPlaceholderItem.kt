package com.example.calendarapp.core.ui.screens.stats

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Draws the chart placeholder card at a particular item index, with the overlay shown
 * when premium access is missing.
 *
 * @see [invoke]
 */
internal class ChartPlaceholderItem(
    val items: List<*>,
    private val hasPremiumAccess: Boolean
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The cast throws if this index holds anything other than a ChartPlaceholderCard; only use
        // indices of placeholder items.
        val item = items[index] as ChartPlaceholderCard
        // The overlay flag is the inverse of premium access, so it is shown only when access is
        // missing.
        ChartPreviewCard(
            item.title,
            item.subtitle,
            item.style,
            !hasPremiumAccess
        )
    }
}
