/*
 * Deletes a stored header image, then publishes the reloaded list to the Compose state that
 * observers read.
 */
package com.example.calendarapp.core.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.calendarapp.core.ui.header.HeaderFileStorage
import com.example.calendarapp.core.ui.header.StoredHeaderImage

internal suspend fun deleteHeaderImageAndRefresh(
    context: Context,
    imageId: String,
    storedHeaderImages: MutableState<List<StoredHeaderImage>>
) {
    HeaderFileStorage.deleteImage(context, imageId)
    // Reloads from storage after the delete rather than filtering the old list.
    storedHeaderImages.value = HeaderFileStorage.listImages(context)
}
