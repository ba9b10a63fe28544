package com.example.calendarapp.core.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize
import com.example.calendarapp.core.data.AppSettingsPrefs
import com.example.calendarapp.core.data.sync.CloudSyncManager
import com.example.calendarapp.core.ui.header.HeaderFileStorage
import com.example.calendarapp.core.ui.header.HeaderFilePreviewState
import com.example.calendarapp.core.ui.theme.HeaderStyleMode
import com.example.calendarapp.core.ui.theme.HeaderStyleSettings

/**
 * Stores the header page's draft. In File mode a freshly picked image is rendered at the header's
 * output size and saved first; the dark flag is taken from the image the header will show.
 */
internal suspend fun saveHeaderStyleSettings(
    context: Context,
    settingsDraft: MutableState<HeaderStyleSettings?>,
    previewState: MutableState<HeaderFilePreviewState?>,
    outputSize: IntSize
) {
    var settings = settingsDraft.value ?: return
    if (settings.styleMode == HeaderStyleMode.File) {
        val preview = previewState.value
        // A fresh pick is rendered at outputSize with the preview framing. Without one, the stored
        // image is decoded only to work out the dark flag again.
        val bitmap = if (preview != null) {
            HeaderFileStorage.renderHeaderBitmap(preview.sourceBitmap, outputSize, preview.transform)
        } else {
            HeaderFileStorage.decodeStoredBitmap(context, settings.fileImageId)
        }
        // With no bitmap from either source, the old image id and dark flag stay and the preview
        // is kept.
        if (bitmap != null) {
            // Only a freshly rendered bitmap is saved; a stored image keeps its id.
            val imageId = if (preview != null) HeaderFileStorage.saveBitmap(context, bitmap) else settings.fileImageId
            settings = settings.copy(fileImageId = imageId, fileIsDarkBackground = HeaderFileStorage.isDarkHeader(bitmap))
            previewState.value = null
        }
    }
    settingsDraft.value = settings
    AppSettingsPrefs.setHeaderStyleSettings(context, settings)
    CloudSyncManager.sync(context)
}
