/*
 * Saves the roundness draft as the calendar tile setting, closes its picker, then starts a cloud
 * sync.
 */
package com.example.calendarapp.core.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.calendarapp.core.data.AppSettingsPrefs
import com.example.calendarapp.core.data.sync.CloudSyncManager

internal suspend fun saveCalendarTileRoundness(
    context: Context,
    calendarTileRoundnessDraft: MutableState<Float>,
    showCalendarTileRoundnessPicker: MutableState<Boolean>
) {
    AppSettingsPrefs.setCalendarTileRoundness(
        context,
        calendarTileRoundnessDraft.value
    )
    // The picker closes only after the value is written, and the sync runs last.
    showCalendarTileRoundnessPicker.value = false
    CloudSyncManager.sync(context)
}
