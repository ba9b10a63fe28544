/*
 * Adapts a set of enabled chart series into a background save under a fixed chart key.
 */
package com.example.calendarapp.core.ui.screens.stats

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class EnabledSeriesCallback(
    private val scope: CoroutineScope,
    private val context: Context,
    private val chartPrefsKey: String
) : (Set<String>) -> Unit {
    override fun invoke(enabledSeries: Set<String>) {
        // Each call starts its own coroutine and returns at once, without waiting for the stored
        // result.
        scope.launch {
            saveEnabledSeriesNames(
                context = context,
                chartPrefsKey = chartPrefsKey,
                enabledSeries = enabledSeries
            )
        }
    }
}
