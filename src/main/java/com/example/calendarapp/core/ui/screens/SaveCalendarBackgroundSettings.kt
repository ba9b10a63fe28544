/*
 * Saves the calendar background draft. When File mode has an open preview, the preview's source
 * bitmap is stored as a new image and its transform is copied into the settings. After that the
 * draft state is updated, then the preferences, then cloud sync is started, in that order.
 */
package com.example.calendarapp.core.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.calendarapp.core.data.AppSettingsPrefs
import com.example.calendarapp.core.data.sync.CloudSyncManager
import com.example.calendarapp.core.ui.background.CalendarBackgroundFileStorage
import com.example.calendarapp.core.ui.background.StoredCalendarBackgroundImage
import com.example.calendarapp.core.ui.header.HeaderFilePreviewState
import com.example.calendarapp.core.ui.theme.CalendarBackgroundSettings
import com.example.calendarapp.core.ui.theme.CalendarBackgroundStyleMode
import com.example.calendarapp.core.ui.theme.copyWithFileTransform

/**
 * Stores the background page's draft. A picked file is saved whole, and the framing chosen in the
 * preview is kept as the file transform.
 */
internal suspend fun saveCalendarBackgroundSettings(
    context: Context,
    settingsDraft: MutableState<CalendarBackgroundSettings?>,
    previewState: MutableState<HeaderFilePreviewState?>,
    storedImages: MutableState<List<StoredCalendarBackgroundImage>>
) {
    // A null draft ends the save here, so nothing is written and no sync is started.
    var settings = readCalendarBackgroundSettingsDraft(settingsDraft) ?: return
    val preview = previewState.value
    if (preview != null && settings.styleMode == CalendarBackgroundStyleMode.File) {
        // The new id replaces fileImageId before the transform is applied, so the stored settings
        // point at the file just written.
        val imageId = CalendarBackgroundFileStorage.saveBitmap(context, preview.sourceBitmap)
        settings = settings.copy(fileImageId = imageId).copyWithFileTransform(preview.transform)
        // Clearing the preview and listing the stored images again lets the picker show the newly
        // saved file.
        setCalendarBackgroundFilePreviewState(previewState, null)
        setStoredCalendarBackgroundImages(storedImages, CalendarBackgroundFileStorage.listImages(context))
    }
    setCalendarBackgroundSettingsDraft(settingsDraft, settings)
    AppSettingsPrefs.setCalendarBackgroundSettings(context, settings)
    // Runs only after the preferences write. An exception in either earlier step skips it, since
    // nothing here catches.
    CloudSyncManager.sync(context)
}
