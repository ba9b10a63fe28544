/*
 * Keeps header background images as JPEG files in a private folder under the app's files
 * directory, each named header_<id>.jpg where the id is a random UUID. The two save methods write
 * the bytes returned by BackupImageCompression and hand back the new id; listing, lookup and
 * deletion rebuild or accept that id and map it back to the same file name. Decoding runs on the
 * IO dispatcher, and stored images are downsampled by powers of two. renderHeaderBitmap draws a
 * source bitmap into a fixed-size white canvas using a clamped pan, zoom and rotation transform,
 * and isDarkHeader averages luminance to classify the result.
 */
package com.example.calendarapp.core.ui.header

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.net.Uri
import androidx.compose.ui.unit.IntSize
import com.example.calendarapp.core.data.backup.BackupDataCoordinator
import com.example.calendarapp.core.data.backup.BackupImageCompression
import com.example.calendarapp.core.ui.image.decodeBitmapFromUri
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object HeaderFileStorage {
    private const val DIRECTORY_NAME = "header_backgrounds"
    private const val FILE_PREFIX = "header_"
    private const val FILE_SUFFIX = ".jpg"

    fun listImages(context: Context): List<StoredHeaderImage> {
        val directory = getDirectory(context)
        if (!directory.exists()) return emptyList()
        // listFiles returns null on an I/O error, which becomes an empty list; survivors are
        // ordered newest first by modification time, and the id is the name with the prefix and
        // suffix stripped.
        return directory.listFiles()
            .orEmpty()
            .filter { it.isFile && it.name.startsWith(FILE_PREFIX) && it.extension.equals("jpg", ignoreCase = true) }
            .sortedByDescending { it.lastModified() }
            .map { file ->
                val imageId = file.name
                    .removePrefix(FILE_PREFIX)
                    .removeSuffix(FILE_SUFFIX)
                StoredHeaderImage(
                    id = imageId,
                    uri = Uri.fromFile(file),
                    lastModified = file.lastModified(),
                )
            }
    }

    fun getImageFile(context: Context, imageId: String?): File? {
        // Null or blank ids return null without touching the disk, and a well-formed id whose file
        // no longer exists also yields null.
        if (imageId.isNullOrBlank()) return null
        return File(getDirectory(context), "$FILE_PREFIX$imageId$FILE_SUFFIX").takeIf { it.exists() }
    }

    suspend fun saveBitmap(context: Context, bitmap: Bitmap): String = withContext(Dispatchers.IO) {
        val imageId = UUID.randomUUID().toString()
        val outputFile = File(getDirectory(context), "$FILE_PREFIX$imageId$FILE_SUFFIX")
        // The folder is created lazily on the first save; if it cannot be created, opening the
        // output stream throws rather than returning an id.
        outputFile.parentFile?.mkdirs()
        outputFile.outputStream().use { stream ->
            stream.write(BackupImageCompression.encodeJpeg(bitmap))
        }
        imageId
    }

    suspend fun saveJpegBytes(context: Context, bytes: ByteArray): String = withContext(Dispatchers.IO) {
        val imageId = UUID.randomUUID().toString()
        val outputFile = File(getDirectory(context), "$FILE_PREFIX$imageId$FILE_SUFFIX")
        outputFile.parentFile?.mkdirs()
        outputFile.outputStream().use { stream ->
            stream.write(BackupImageCompression.normalizeJpeg(bytes))
        }
        imageId
    }

    suspend fun deleteImage(context: Context, imageId: String?): Boolean? = withContext(Dispatchers.IO) {
        // The lookup and the delete both run inside BackupDataCoordinator.exclusive; the result is
        // null when no file matches, otherwise the outcome of File.delete.
        BackupDataCoordinator.exclusive {
            getImageFile(context, imageId)?.delete()
        }
    }

    suspend fun decodeSourceBitmap(
        context: Context,
        uri: Uri,
        maxDimensionPx: Int = 4096,
    ): Bitmap? = withContext(Dispatchers.IO) {
        // Sources picked from a Uri get a larger default limit (4096) than stored headers (2048).
        context.decodeBitmapFromUri(uri, maxDimensionPx)
    }

    suspend fun decodeStoredBitmap(
        context: Context,
        imageId: String?,
        maxDimensionPx: Int = 2048,
    ): Bitmap? = withContext(Dispatchers.IO) {
        val file = getImageFile(context, imageId) ?: return@withContext null
        // This bounds-only pass fills outWidth and outHeight without allocating pixels, so the
        // sample size is known before the real decode.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, options)
        val sampleSize = calculateInSampleSize(options.outWidth, options.outHeight, maxDimensionPx)
        BitmapFactory.decodeFile(
            file.absolutePath,
            BitmapFactory.Options().apply {
                inSampleSize = sampleSize
                inPreferredConfig = Bitmap.Config.ARGB_8888
            },
        )
    }

    fun renderHeaderBitmap(
        sourceBitmap: Bitmap,
        outputSize: IntSize,
        transform: HeaderImageTransform,
    ): Bitmap {
        // Both sides are at least 1 so createBitmap never receives a zero or negative size.
        val targetWidth = outputSize.width.coerceAtLeast(1)
        val targetHeight = outputSize.height.coerceAtLeast(1)
        val viewportWidth = targetWidth.toFloat()
        val viewportHeight = targetHeight.toFloat()
        // The transform is clamped against this viewport first, and the clamped scale and rotation
        // drive every size computed below.
        val safeTransform = clampHeaderImageTransform(
            sourceWidth = sourceBitmap.width,
            sourceHeight = sourceBitmap.height,
            cropWidth = viewportWidth,
            cropHeight = viewportHeight,
            transform = transform,
        )
        val (renderedWidth, renderedHeight) = baseDisplaySize(
            sourceWidth = sourceBitmap.width,
            sourceHeight = sourceBitmap.height,
            cropWidth = viewportWidth,
            cropHeight = viewportHeight,
            transformScale = safeTransform.scale,
        )
        // The rotated bounds are used only to cap the pan offsets.
        val rotatedWidth = rotatedBoundWidth(
            width = renderedWidth,
            height = renderedHeight,
            rotationDegrees = safeTransform.rotationDegrees,
        )
        val rotatedHeight = rotatedBoundHeight(
            width = renderedWidth,
            height = renderedHeight,
            rotationDegrees = safeTransform.rotationDegrees,
        )
        // Panning may move at most half the overhang of the rotated image past the viewport; a
        // rotated width of 1200 on a 1000 px viewport allows ±100 px horizontally.
        val maxOffsetX = ((rotatedWidth - viewportWidth) / 2f).coerceAtLeast(0f)
        val maxOffsetY = ((rotatedHeight - viewportHeight) / 2f).coerceAtLeast(0f)
        // Offsets are stored as fractions of the viewport, so 0.05 on a 1000 px width means 50 px
        // before clamping.
        val offsetX = (safeTransform.offsetXFraction * viewportWidth).coerceIn(-maxOffsetX, maxOffsetX)
        val offsetY = (safeTransform.offsetYFraction * viewportHeight).coerceIn(-maxOffsetY, maxOffsetY)

        val output = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        canvas.drawColor(Color.WHITE)
        // Center the source on the origin, scale and rotate it, then move it to the viewport center plus offset.
        val matrix = Matrix().apply {
            postTranslate(-sourceBitmap.width / 2f, -sourceBitmap.height / 2f)
            postScale(
                renderedWidth / sourceBitmap.width,
                renderedHeight / sourceBitmap.height,
            )
            postRotate(safeTransform.rotationDegrees)
            postTranslate(viewportWidth / 2f + offsetX, viewportHeight / 2f + offsetY)
        }
        canvas.drawBitmap(sourceBitmap, matrix, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG))
        return output
    }

    fun isDarkHeader(bitmap: Bitmap): Boolean {
        // At most 48×48 samples, so no more than 2304 pixels are read whatever the source size.
        val sampleWidth = minOf(bitmap.width, 48)
        val sampleHeight = minOf(bitmap.height, 48)
        val sample = Bitmap.createScaledBitmap(bitmap, sampleWidth, sampleHeight, true)
        var totalLuminance = 0.0
        var pixels = 0
        for (x in 0 until sampleWidth) {
            for (y in 0 until sampleHeight) {
                val pixel = sample.getPixel(x, y)
                // Relative luminance with Rec. 709 weights.
                totalLuminance +=
                    (Color.red(pixel) / 255.0) * 0.2126 +
                        (Color.green(pixel) / 255.0) * 0.7152 +
                        (Color.blue(pixel) / 255.0) * 0.0722
                pixels++
            }
        }
        // createScaledBitmap can return the input itself when the size is unchanged, and recycling
        // it would destroy the caller's bitmap.
        if (sample !== bitmap) sample.recycle()
        val averageBrightness = totalLuminance / pixels
        // The weights sum to 1, so uniform mid-gray (128) averages about 0.50 and counts as light;
        // anything under 0.45 is dark.
        return averageBrightness < 0.45
    }

    private fun getDirectory(context: Context): File {
        return File(context.filesDir, DIRECTORY_NAME)
    }

    private fun calculateInSampleSize(width: Int, height: Int, maxDimensionPx: Int): Int {
        var sampleSize = 1
        var currentWidth = width
        var currentHeight = height
        // Halves until both sides fit; 5000×3000 with a 2048 limit goes to 2500×1500, then
        // 1250×750, giving a sample size of 4.
        while (currentWidth > maxDimensionPx || currentHeight > maxDimensionPx) {
            currentWidth /= 2
            currentHeight /= 2
            sampleSize *= 2
        }
        return sampleSize.coerceAtLeast(1)
    }
}
