/*
 * Renders one chart card for a lazy list position and restores its saved visual mode and enabled
 * series from the persisted UI state. Both lookups use a key built from the active calendar id and
 * the card's title. The same key goes to both change callbacks, so saved choices and later changes
 * share one entry.
 */
package com.example.calendarapp.core.ui.screens.stats

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.example.calendarapp.core.data.StatisticsChartsUiState
import kotlinx.coroutines.CoroutineScope

internal class StatisticsChartsItemContent(
    private val items: List<ChartCardModel>,
    private val activeCalendarId: String,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val persistedUiState: State<StatisticsChartsUiState>,
) {
    @Composable
    fun invoke(itemScope: LazyItemScope, index: Int) {
        // Throws if index lies outside items.
        val section = items[index]
        val savedModeId = buildChartPrefsKey(activeCalendarId, section.title)
        // A missing entry under this key gives null for both the mode and the series set.
        val overrideMode = persistedUiState.value.chartVisualModes[savedModeId]?.toChartVisualMode()
        val allowedSeries = persistedUiState.value.enabledSeriesNames[savedModeId]?.toSet()
        // Both callbacks are cached and rebuilt only when the scope, context or prefs key changes.
        val onVisualModeChange = remember(coroutineScope, context, savedModeId) {
            ChartVisualModeCallback(coroutineScope, context, savedModeId)
        }
        val onEnabledSeriesChange = remember(coroutineScope, context, savedModeId) {
            EnabledSeriesCallback(coroutineScope, context, savedModeId)
        }
        ChartCard(section, false, overrideMode, allowedSeries, onVisualModeChange, onEnabledSeriesChange)
    }
}
