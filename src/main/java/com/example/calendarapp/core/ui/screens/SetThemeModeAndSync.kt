/*
 * Stores the chosen theme mode, runs the widget access sync, then the cloud sync, so both syncs
 * start only after the new mode is saved.
 */
package com.example.calendarapp.core.ui.screens

import android.content.Context
import com.example.calendarapp.core.data.AppSettingsPrefs
import com.example.calendarapp.core.data.sync.CloudSyncManager
import com.example.calendarapp.core.ui.theme.AppThemeMode
import com.example.calendarapp.widget.WidgetAccessController

internal suspend fun setThemeModeAndSync(
    context: Context,
    mode: AppThemeMode
) {
    AppSettingsPrefs.setThemeMode(context, mode)
    WidgetAccessController.sync(context)
    CloudSyncManager.sync(context)
}
