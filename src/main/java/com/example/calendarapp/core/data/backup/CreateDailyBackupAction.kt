/*
 * Refreshes the rolling copy first and returns a Failed result if that throws. Then it writes the
 * daily archive by the storage route the SDK level allows, and prunes old archives only after that
 * write succeeds.
 */
package com.example.calendarapp.core.data.backup

import android.content.Context
import android.os.Build
import com.example.calendarapp.core.data.AppSettingsPrefs
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * Refreshes the latest rolling copy, creates one daily automatic backup, and trims old copies.
 */
class CreateDailyBackupAction(
    private val context: Context,
) {
    suspend operator fun invoke(scope: CoroutineScope): BackupExportResult {
        val appContext = context.applicationContext
        try {
            RollingBackupManager.ensureLatest(appContext)
        } catch (error: CancellationException) {
            // Rethrown so that coroutine cancellation propagates instead of being reported as a
            // failed backup.
            throw error
        } catch (error: Exception) {
            return BackupExportResult.Failed(
                error.message ?: "Не удалось обновить актуальную копию.",
            )
        }

        val archiveName = AutoBackupManager.defaultAutoBackupName()
        val password = AppSettingsPrefs.getAutoBackupPassword(appContext)
        // Below Android 10 (Q) the archive is written by the legacy file route, and from Q on it
        // goes through MediaStore.
        val result = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            AutoBackupManager.createLegacyFileBackup(
                context = appContext,
                archiveName = archiveName,
                password = password,
            )
        } else {
            AutoBackupManager.createMediaStoreBackup(
                context = appContext,
                archiveName = archiveName,
                password = password,
            )
        }
        // Pruning runs only on success, so a failed write does not trigger removal of older
        // archives.
        if (result is BackupExportResult.Success) {
            AutoBackupManager.cleanupOldBackups(appContext)
        }
        return result
    }
}
