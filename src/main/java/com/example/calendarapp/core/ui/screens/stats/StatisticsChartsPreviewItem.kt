package com.example.calendarapp.core.ui.screens.stats

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Renders a read-only chart card for each index, with no persisted state or callbacks.
 */
internal class StatisticsChartsPreviewItem(
    private val items: List<ChartCardModel>,
) {
    @Composable
    fun invoke(itemScope: LazyItemScope, index: Int) {
        // The preview card leaves the mode, series and callbacks at their defaults.
        ChartCard(items[index], false)
    }
}
