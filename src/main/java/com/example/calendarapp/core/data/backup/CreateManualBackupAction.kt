/*
 * Writes a manual backup with the name, options and password the caller supplies, using MediaStore
 * from Android 10 (Q) on and the legacy file route below it. Unlike the daily actions it takes no
 * lock, and it returns the manager's result unchanged.
 */
package com.example.calendarapp.core.data.backup

import android.content.Context
import android.os.Build
import kotlinx.coroutines.CoroutineScope

/**
 * Creates a manual backup with the given full backup options.
 */
class CreateManualBackupAction(
    private val context: Context,
    private val archiveName: String,
    private val options: FullBackupOptions,
    private val password: String?,
) {
    suspend operator fun invoke(scope: CoroutineScope): BackupExportResult {
        // The manager gets the application context rather than the possibly short-lived context
        // the caller supplied.
        val appContext = context.applicationContext
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            AutoBackupManager.createMediaStoreManualBackup(
                context = appContext,
                archiveName = archiveName,
                options = options,
                password = password,
            )
        } else {
            AutoBackupManager.createLegacyManualBackup(
                context = appContext,
                archiveName = archiveName,
                options = options,
                password = password,
            )
        }
    }
}
