/*
 * Exports a full backup to a content Uri in two steps: BackupArchiveExporter gathers the backup
 * first, and only then is the destination opened and the collected data written as a zip,
 * optionally protected by the password. A failure in either step becomes
 * BackupExportResult.Failed, falling back to a fixed message when the exception has none.
 */
package com.example.calendarapp.core.data.backup

import android.content.Context
import android.net.Uri
import java.util.concurrent.CancellationException
import java.util.zip.ZipOutputStream

internal suspend fun exportFullBackup(
    context: Context,
    requestedName: String,
    options: FullBackupOptions,
    backupKind: String,
    outputUri: Uri,
    password: String?,
): BackupExportResult {
    val applicationContext = context.applicationContext
    val collected = try {
        BackupArchiveExporter.collectFullBackup(applicationContext, requestedName, options, backupKind)
    } catch (e: CancellationException) {
        // Rethrown ahead of the generic Exception catch, so coroutine cancellation propagates
        // instead of becoming a Failed result.
        throw e
    } catch (e: Exception) {
        return BackupExportResult.Failed(
            e.message ?: "Не удалось прочитать данные для копии.",
        )
    }
    // The destination is opened only after collection succeeds, so a read failure never opens or
    // truncates it; a null stream is reported as Failed.
    val outputStream = applicationContext.contentResolver.openOutputStream(outputUri)
        ?: return BackupExportResult.Failed("Не удалось открыть файл для записи.")

    return runCatching {
        // use closes the output stream even if zip writing throws.
        outputStream.use { plainStream ->
            ZipOutputStream(plainStream.buffered()).use { zip ->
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
