package com.example.calendarapp.core.ui.screens

import android.content.Context
import com.example.calendarapp.core.data.AppSettingsPrefs
import com.example.calendarapp.core.data.sync.CloudSyncManager
import com.example.calendarapp.core.ui.theme.AppUiScaleOption

/** Saves the selected UI scale and then runs a cloud sync. */
internal suspend fun applyUiScale(context: Context, option: AppUiScaleOption) {
    // Stored first so the cloud sync uploads the new scale.
    AppSettingsPrefs.setUiScale(context, option)
    CloudSyncManager.sync(context)
}
