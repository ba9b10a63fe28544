/*
 * Turns a chart visual mode choice into a background save: each call launches a coroutine in the
 * given scope that stores the mode under this chart's key.
 */
package com.example.calendarapp.core.ui.screens.stats

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ChartVisualModeCallback(
    private val scope: CoroutineScope,
    private val context: Context,
    private val chartPrefsKey: String
) : (ChartVisualMode) -> Unit {
    override fun invoke(mode: ChartVisualMode) {
        // The caller is not suspended, and the returned Job is dropped, so the outcome is never
        // reported.
        scope.launch {
            saveChartVisualMode(
                context = context,
                chartPrefsKey = chartPrefsKey,
                mode = mode
            )
        }
    }
}
