/*
 * Stores the chosen app font option in settings, then runs a cloud sync once that write has
 * completed.
 */
package com.example.calendarapp.core.ui.screens

import android.content.Context
import com.example.calendarapp.core.data.AppSettingsPrefs
import com.example.calendarapp.core.data.sync.CloudSyncManager
import com.example.calendarapp.core.ui.theme.AppFontOption

internal suspend fun setAppFontAndSync(
    context: Context,
    option: AppFontOption
) {
    AppSettingsPrefs.setAppFont(context, option)
    CloudSyncManager.sync(context)
}
