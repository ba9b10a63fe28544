/*
 * Forwards the work chart's selected month for one calendar to the prefs store; null passes
 * through.
 */
package com.example.calendarapp.core.ui.screens.stats

import android.content.Context
import com.example.calendarapp.core.data.StatisticsChartsPrefs

private suspend fun saveWorkSelectedMonth(
    context: Context,
    calendarId: String,
    month: Int?
) {
    StatisticsChartsPrefs.setWorkSelectedMonth(context, calendarId, month)
}
