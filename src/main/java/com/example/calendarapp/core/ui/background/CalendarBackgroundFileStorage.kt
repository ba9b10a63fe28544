/*
 * Keeps calendar background images as JPEG files in an app-private directory, each named from a
 * fixed prefix, an id and ".jpg". The two save methods write bytes from BackupImageCompression on
 * the IO dispatcher and return a fresh random id. Listing, lookup, deletion and decoding all
 * rebuild the file path from that id. Deletion runs inside BackupDataCoordinator.exclusive. Stored
 * images decode in two passes: a bounds-only read picks a power-of-two sample size that brings
 * both sides within a pixel limit.
 */
package com.example.calendarapp.core.ui.background

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.example.calendarapp.core.data.backup.BackupDataCoordinator
import com.example.calendarapp.core.data.backup.BackupImageCompression
import com.example.calendarapp.core.ui.image.decodeBitmapFromUri
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object CalendarBackgroundFileStorage {
    private const val DIRECTORY_NAME = "calendar_backgrounds"
    private const val FILE_PREFIX = "calendar_background_"
    private const val FILE_SUFFIX = ".jpg"

    fun listImages(context: Context): List<StoredCalendarBackgroundImage> {
        val directory = getDirectory(context)
        if (!directory.exists()) {
            return emptyList()
        }

        // Only regular files with the prefix and a jpg extension in any letter case are kept,
        // newest first by modification time. Each id is the file name with the prefix and suffix
        // removed.
        return directory.listFiles()
            .orEmpty()
            .filter { file ->
                file.isFile &&
                    file.name.startsWith(FILE_PREFIX) &&
                    file.extension.equals("jpg", ignoreCase = true)
            }
            .sortedByDescending { it.lastModified() }
            .map { file ->
                StoredCalendarBackgroundImage(
                    id = file.name.removePrefix(FILE_PREFIX).removeSuffix(FILE_SUFFIX),
                    uri = Uri.fromFile(file),
                    lastModified = file.lastModified(),
                )
            }
    }

    fun getImageFile(context: Context, imageId: String?): File? {
        // A null or blank id returns null without touching the disk, and a well-formed id whose
        // file does not exist also returns null.
        if (imageId.isNullOrBlank()) {
            return null
        }
        return File(getDirectory(context), FILE_PREFIX + imageId + FILE_SUFFIX)
            .takeIf(File::exists)
    }

    suspend fun saveBitmap(context: Context, bitmap: Bitmap): String = withContext(Dispatchers.IO) {
        // A random UUID makes a clash with an existing file unlikely, so a save does not replace
        // another image.
        val imageId = UUID.randomUUID().toString()
        val file = File(getDirectory(context), FILE_PREFIX + imageId + FILE_SUFFIX)
        // Creates the directory on the first save; listImages returns an empty list while the
        // directory is missing.
        file.parentFile?.mkdirs()
        file.outputStream().use { output ->
            output.write(BackupImageCompression.encodeJpeg(bitmap))
        }
        imageId
    }

    suspend fun saveJpegBytes(context: Context, bytes: ByteArray): String = withContext(Dispatchers.IO) {
        val imageId = UUID.randomUUID().toString()
        val file = File(getDirectory(context), FILE_PREFIX + imageId + FILE_SUFFIX)
        file.parentFile?.mkdirs()
        file.outputStream().use { output ->
            output.write(BackupImageCompression.normalizeJpeg(bytes))
        }
        imageId
    }

    // Returns null when no stored image matches the id.
    suspend fun deleteImage(context: Context, imageId: String): Boolean? = withContext(Dispatchers.IO) {
        BackupDataCoordinator.exclusive {
            getImageFile(context, imageId)?.delete()
        }
    }

    suspend fun decodeSourceBitmap(
        context: Context,
        uri: Uri,
        maxDimensionPx: Int = 4096,
    ): Bitmap? = withContext(Dispatchers.IO) {
        context.decodeBitmapFromUri(
            uri = uri,
            maxDimensionPx = maxDimensionPx,
        )
    }

    suspend fun decodeStoredBitmap(
        context: Context,
        imageId: String,
        maxDimensionPx: Int = 4096,
    ): Bitmap? = withContext(Dispatchers.IO) {
        val file = getImageFile(context, imageId) ?: return@withContext null
        val boundsOptions = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
        // allocated. If the file cannot be read, both stay at -1, so the sample size stays 1.
        BitmapFactory.decodeFile(file.absolutePath, boundsOptions)
        val sampleSize = calculateInSampleSize(
            width = boundsOptions.outWidth,
            height = boundsOptions.outHeight,
            maxDimensionPx = maxDimensionPx,
        )
        BitmapFactory.decodeFile(
            file.absolutePath,
            BitmapFactory.Options().apply {
                inSampleSize = sampleSize
                inPreferredConfig = Bitmap.Config.ARGB_8888
            },
        )
    }

    private fun getDirectory(context: Context): File = File(context.filesDir, DIRECTORY_NAME)

    private fun calculateInSampleSize(
        width: Int,
        height: Int,
        maxDimensionPx: Int,
    ): Int {
        // Halves both sides until each fits. For example, 9000x4000 with a limit of 4096 becomes
        // 4500x2000 with sample 2, then 2250x1000 with sample 4.
        var sampleSize = 1
        var currentWidth = width
        var currentHeight = height
        while (currentWidth > maxDimensionPx || currentHeight > maxDimensionPx) {
            currentWidth /= 2
            currentHeight /= 2
            sampleSize *= 2
        }
        return sampleSize.coerceAtLeast(1)
    }
}
