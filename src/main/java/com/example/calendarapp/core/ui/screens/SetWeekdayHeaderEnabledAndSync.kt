/*
 * Saves whether the weekday header is enabled, then runs a cloud sync after the setting has been
 * stored.
 */
package com.example.calendarapp.core.ui.screens

import android.content.Context
import com.example.calendarapp.core.data.AppSettingsPrefs
import com.example.calendarapp.core.data.sync.CloudSyncManager

internal suspend fun setWeekdayHeaderEnabledAndSync(
    context: Context,
    enabled: Boolean
) {
    AppSettingsPrefs.setWeekdayHeaderEnabled(context, enabled)
    CloudSyncManager.sync(context)
}
