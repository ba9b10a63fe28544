/*
 * Writes a full backup zip to a local File, using the same collect-then-write flow and the same
 * Failed results as exportFullBackup.
 */
package com.example.calendarapp.core.data.backup

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import java.util.zip.ZipOutputStream

internal suspend fun exportFullBackupFile(
    context: Context,
    requestedName: String,
    options: FullBackupOptions,
    backupKind: String,
    outputFile: File,
    password: String?,
): BackupExportResult {
    val applicationContext = context.applicationContext
    val collected = try {
        BackupArchiveExporter.collectFullBackup(applicationContext, requestedName, options, backupKind)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        return BackupExportResult.Failed(
            e.message ?: "Не удалось прочитать данные для копии.",
        )
    }
    // Unlike the Uri variant, opening the destination happens inside runCatching, so a bad path or
    // a denied write becomes a Failed result carrying the exception message.
    return runCatching {
        // The mkdirs result is ignored: if the folder cannot be created, FileOutputStream throws,
        // and that error is turned into Failed.
        outputFile.parentFile?.mkdirs()
        FileOutputStream(outputFile).use { fileStream ->
            ZipOutputStream(fileStream.buffered()).use { zip ->
                with(BackupArchiveExporter) { zip.writeCollectedBackup(collected, password) }
            }
        }
    }.fold(
        onSuccess = { BackupExportResult.Success(collected.manifest) },
        onFailure = { error ->
            if (error is CancellationException) throw error
            BackupExportResult.Failed(error.message ?: "Не удалось создать архив.")
        },
    )
}
