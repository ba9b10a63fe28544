/*
 * Saves one calendar's choice to hide empty off days, passing the Boolean to the prefs store as
 * its enabled flag.
 */
package com.example.calendarapp.core.ui.screens.stats

import android.content.Context
import com.example.calendarapp.core.data.StatisticsChartsPrefs

private suspend fun saveHideEmptyOffDays(
    context: Context,
    calendarId: String,
    hideEmptyOffDays: Boolean
) {
    StatisticsChartsPrefs.setHideEmptyOffDays(
        context = context,
        calendarId = calendarId,
        enabled = hideEmptyOffDays
    )
}
