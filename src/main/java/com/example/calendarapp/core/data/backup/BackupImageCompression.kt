/*
 * Shrinks backup images until their JPEG encoding fits in 200 KiB. Arrays within the limit pass
 * through untouched; larger ones are decoded and given to encodeJpeg, which caps the longest side
 * at 2048 pixels and then alternates between lowering JPEG quality and scaling the bitmap down.
 * normalizeJpegFile applies this to a file, rewriting it through a temporary sibling only when the
 * bytes changed.
 */
package com.example.calendarapp.core.data.backup

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlin.math.roundToInt
import kotlin.math.sqrt

object BackupImageCompression {
    const val MAX_IMAGE_BYTES = 200 * 1024

    private const val INITIAL_MAX_DIMENSION = 2048

    private val qualities = intArrayOf(88, 80, 72, 64, 56, 48, 40, 32)

    fun normalizeJpeg(bytes: ByteArray): ByteArray {
        require(bytes.isNotEmpty()) { "Пустое изображение нельзя сохранить." }
        // Returns the same array without decoding, which lets normalizeJpegFile detect that
        // nothing changed and skip the rewrite.
        if (bytes.size <= MAX_IMAGE_BYTES) return bytes

        val source = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: throw IllegalArgumentException("Не удалось сжать изображение.")
        return try {
            encodeJpeg(source)
        } finally {
            // encodeJpeg never recycles the bitmap it receives, so the decoded source is freed
            // here.
            source.recycle()
        }
    }

    fun normalizeJpegFile(file: File): ByteArray {
        val original = file.readBytes()
        val normalized = normalizeJpeg(original)
        if (normalized.contentEquals(original)) return normalized
        // The temp file sits in the target's directory, so the move can replace the target
        // atomically.
        val tempFile = File(file.parentFile, "${file.name}.compressing")
        try {
            FileOutputStream(tempFile).use { output ->
                output.write(normalized)
                // Flushes the bytes to storage before the rename exposes them under the real name.
                output.fd.sync()
            }
            Files.move(
                tempFile.toPath(),
                file.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING
            )
        } finally {
            // After a successful move the temp file no longer exists, so this only cleans up after
            // a failed write or move.
            tempFile.delete()
        }
        return normalized
    }

    fun encodeJpeg(bitmap: Bitmap): ByteArray {
        require(bitmap.width > 0 && bitmap.height > 0) { "Некорректный размер изображения." }

        var current = bitmap.scaledToFit(INITIAL_MAX_DIMENSION)
        try {
            // Up to 10 rounds, each trying qualities 88 down to 32 and returning the first result
            // within the limit.
            repeat(10) {
                var last = ByteArray(0)
                for (quality in qualities) {
                    val compressed = current.compress(quality)
                    last = compressed
                    if (compressed.size <= MAX_IMAGE_BYTES) return compressed
                }

                // Shrink proportionally to how far the lowest-quality result overshoots the limit.
                val ratio = sqrt(MAX_IMAGE_BYTES.toDouble() / last.size)
                    .times(0.9)
                    .coerceIn(0.5, 0.85)
                // Example: a last result of 409600 bytes gives sqrt(0.5) × 0.9 ≈ 0.636, so a
                // 2048-pixel side becomes 1303.
                val nextWidth = (current.width * ratio).roundToInt().coerceAtLeast(64)
                val nextHeight = (current.height * ratio).roundToInt().coerceAtLeast(64)
                // Occurs only once both sides sit at the 64-pixel floor; for example, a 64x64
                // bitmap would map to 64x64 again.
                if (nextWidth >= current.width && nextHeight >= current.height) {
                    error("Не удалось уменьшить изображение до 200 КБ.")
                }

                val next = current.scale(nextWidth, nextHeight)
                // Never recycles the caller's bitmap, which scaledToFit may have returned
                // unchanged.
                if (current !== bitmap) current.recycle()
                current = next
            }
            error("Не удалось уменьшить изображение до 200 КБ.")
        } finally {
            // Frees the last scaled copy on every exit, including a successful return.
            if (current !== bitmap && !current.isRecycled) current.recycle()
        }
    }

    private fun Bitmap.scaledToFit(maxDimension: Int): Bitmap {
        val largestSide = maxOf(width, height)
        if (largestSide <= maxDimension) return this
        val ratio = maxDimension.toDouble() / largestSide.toDouble()
        return scale(
            (width * ratio).roundToInt().coerceAtLeast(1),
            (height * ratio).roundToInt().coerceAtLeast(1)
        )
    }

    private fun Bitmap.scale(width: Int, height: Int): Bitmap {
        return Bitmap.createScaledBitmap(this, width, height, true)
    }

    private fun Bitmap.compress(quality: Int): ByteArray {
        val output = ByteArrayOutputStream()
        check(compress(Bitmap.CompressFormat.JPEG, quality, output)) { "Не удалось сжать изображение." }
        return output.toByteArray()
    }
}
