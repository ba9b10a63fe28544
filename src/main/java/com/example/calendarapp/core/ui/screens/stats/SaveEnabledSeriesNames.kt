/*
 * Stores which series a chart shows, sorting the set first so equal sets always give one list
 * order.
 */
package com.example.calendarapp.core.ui.screens.stats

import android.content.Context
import com.example.calendarapp.core.data.StatisticsChartsPrefs

internal suspend fun saveEnabledSeriesNames(
    context: Context,
    chartPrefsKey: String,
    enabledSeries: Set<String>
) {
    // For example, the set {b, a} is stored as the list [a, b].
    StatisticsChartsPrefs.setEnabledSeriesNames(
        context = context,
        chartKey = chartPrefsKey,
        enabledSeriesNames = enabledSeries.sorted()
    )
}
