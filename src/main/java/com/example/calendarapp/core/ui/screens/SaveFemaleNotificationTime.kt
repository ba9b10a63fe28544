/*
 * Saves the drafted notification time, reschedules the daily check, closes the picker and then
 * runs a cloud sync.
 */
package com.example.calendarapp.core.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.calendarapp.core.data.AppSettingsPrefs
import com.example.calendarapp.core.data.sync.CloudSyncManager
import com.example.calendarapp.core.notifications.NotificationScheduler
import java.time.LocalTime

internal suspend fun saveFemaleNotificationTime(
    context: Context,
    draft: MutableState<LocalTime?>,
    showPicker: MutableState<Boolean>
) {
    AppSettingsPrefs.setFemaleNotificationTime(context, readFemaleNotificationTimeDraft(draft))
    // The steps run in sequence, so the cloud sync starts only after the time is stored and the
    // picker is closed.
    NotificationScheduler.syncDailyCheck(context)
    setShowFemaleNotificationTimePicker(showPicker, false)
    CloudSyncManager.sync(context)
}
