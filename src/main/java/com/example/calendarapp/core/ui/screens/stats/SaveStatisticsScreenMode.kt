/*
 * Persists the chosen statistics screen mode by writing its storage value through the charts
 * preferences.
 */
package com.example.calendarapp.core.ui.screens.stats

import android.content.Context
import com.example.calendarapp.core.data.StatisticsChartsPrefs

internal suspend fun saveStatisticsScreenMode(context: Context, mode: StatisticsScreenMode) {
    StatisticsChartsPrefs.setStatisticsScreenMode(
        context,
        mode.storageValue
    )
}
