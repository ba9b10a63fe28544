/*
 * Saves a chart's visual mode by storing the mode's storageValue, not the enum itself, under the
 * chart key.
 */
package com.example.calendarapp.core.ui.screens.stats

import android.content.Context
import com.example.calendarapp.core.data.StatisticsChartsPrefs

internal suspend fun saveChartVisualMode(
    context: Context,
    chartPrefsKey: String,
    mode: ChartVisualMode
) {
    StatisticsChartsPrefs.setChartVisualMode(
        context,
        chartPrefsKey,
        mode.storageValue
    )
}
