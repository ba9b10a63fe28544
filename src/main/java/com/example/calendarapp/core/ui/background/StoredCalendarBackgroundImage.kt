/*
 * Describes one stored background image by its id, Uri and last-modified time.
 */
package com.example.calendarapp.core.ui.background

import android.net.Uri

data class StoredCalendarBackgroundImage(
    val id: String,
    val uri: Uri,
    val lastModified: Long,
)
