/*
 * Deletes one stored calendar background image, then refreshes the shared image list from storage.
 */
package com.example.calendarapp.core.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.calendarapp.core.ui.background.CalendarBackgroundFileStorage
import com.example.calendarapp.core.ui.background.StoredCalendarBackgroundImage

internal suspend fun deleteCalendarBackgroundImage(
    context: Context,
    imageId: String,
    storedCalendarBackgroundImages: MutableState<List<StoredCalendarBackgroundImage>>
) {
    // The list is read again from storage after the delete, rather than dropping the id locally,
    // so the state matches what storage holds.
    CalendarBackgroundFileStorage.deleteImage(context, imageId)
    setStoredCalendarBackgroundImages(storedCalendarBackgroundImages, CalendarBackgroundFileStorage.listImages(context))
}
