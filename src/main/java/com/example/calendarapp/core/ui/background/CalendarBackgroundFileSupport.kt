/*
 * Exposes a stored background bitmap to Compose as state that starts null and fills in after
 * decoding.
 */
package com.example.calendarapp.core.ui.background

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.platform.LocalContext

@Composable
fun rememberStoredCalendarBackgroundBitmap(imageId: String?): Bitmap? {
    val context = LocalContext.current
    // Changing context or imageId restarts loading; null or blank ids stay null.
    return produceState<Bitmap?>(initialValue = null, context, imageId) {
        value = if (imageId.isNullOrBlank()) {
            null
        } else {
            CalendarBackgroundFileStorage.decodeStoredBitmap(context = context, imageId = imageId)
        }
    }.value
}
