package com.example.calendarapp.core.ui.header

import android.graphics.Bitmap
import android.net.Uri

/**
 * How a header or background image sits in its frame: user scale over the cover fit, rotation in
 * degrees, and the offset of its centre as a fraction of the frame's width and height.
 */
data class HeaderImageTransform(
    val scale: Float = 1f,
    val rotationDegrees: Float = 0f,
    val offsetXFraction: Float = 0f,
    val offsetYFraction: Float = 0f,
)

/**
 * A header image saved in the app's files, with its id, uri and lastModified value.
 */
data class StoredHeaderImage(
    val id: String,
    val uri: Uri,
    val lastModified: Long,
)

/**
 * A freshly picked image shown in the preview before it is saved, with the transform being fitted.
 */
data class HeaderFilePreviewState(
    val sourceBitmap: Bitmap,
    val transform: HeaderImageTransform = HeaderImageTransform(),
)
