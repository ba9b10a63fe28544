package com.example.calendarapp.core.ui.screens.stats

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlinx.coroutines.CoroutineScope

/**
 * Renders one statistics chart card per lazy-list index, wiring its saved visual mode and series
 * filter from persisted UI state.
 */
class StatisticsChartsItemContent(
    private val items: List<ChartCardModel>,
    private val activeCalendarId: String,
    private val coroutineScope: kotlinx.coroutines.CoroutineScope,
    private val context: Context,
    private val persistedUiState: State<PersistedUiState>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        var dirty = changed
        // When the caller left the scope bits unset, compare the scope here and mark it changed or
        // unchanged.
        if (changed and 6 == 0) {
            dirty = dirty or if (composer.changed(itemScope)) 4 else 2
        }
        if (changed and 48 == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Skips the body only when no tracked input changed and the composer allows skipping.
        if (composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            val section = items[index]
            composer.startReplaceGroup(-399293578)
            // Preferences are keyed per calendar and chart title, so two charts with the same
            // title in one calendar share settings.
            val savedModeId = buildChartPrefsKey(activeCalendarId, section.title)
            // A missing entry leaves the override null, so the card keeps its own mode.
            val overrideMode = persistedUiState.value.chartVisualModes[savedModeId]?.toChartVisualMode()
            // A missing entry leaves the series filter null rather than empty.
            val allowedSeries = persistedUiState.value.enabledSeriesNames[savedModeId]?.toSet()
            // Both callbacks are cached and rebuilt only when the scope, context or prefs key changes.
            val visualModeInvalid = composer.changedInstance(coroutineScope) or
                composer.changedInstance(context) or
                composer.changed(savedModeId)
            var onVisualModeChange = composer.rememberedValue()
            if (visualModeInvalid || onVisualModeChange === Composer.Empty) {
                onVisualModeChange = statisticsChartsSaveAction(
                    context = context,
                    modeId = savedModeId,
                    coroutineScope = coroutineScope,
                )
                composer.updateRememberedValue(onVisualModeChange)
            }
            // Same invalidation inputs as the save callback, so both callbacks are rebuilt
            // together.
            val resetInvalid = composer.changedInstance(coroutineScope) or
                composer.changedInstance(context) or
                composer.changed(savedModeId)
            var onReset = composer.rememberedValue()
            if (resetInvalid || onReset === Composer.Empty) {
                onReset = statisticsChartsResetAction(
                    context = context,
                    modeId = savedModeId,
                    coroutineScope = coroutineScope,
                )
                composer.updateRememberedValue(onReset)
            }
            ChartCard(
                section,
                false,
                overrideMode,
                allowedSeries,
                onVisualModeChange as (ChartVisualMode) -> Unit,
                onReset as (Set<String>) -> Unit,
                composer,
                48,
                0,
            )
            // Must pair with the replace group started above, or the slot table gets out of step.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Nothing changed, so the previously emitted card is reused as is.
            composer.skipToGroupEnd()
        }
    }
}
