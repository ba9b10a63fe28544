package com.example.calendarapp.core.data.backup

import android.content.Context
import android.net.Uri
import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

private const val AUTO_BACKUP_WORK_NAME = "calendar_app_auto_backup"

private const val AUTO_BACKUP_FOLDER_NAME = "CalendarApp"

private const val MANUAL_BACKUP_FOLDER_NAME = "manual_backups"

private const val AUTO_BACKUP_PREFIX = "CalendarApp_auto_"

private const val AUTO_BACKUP_KEEP_COUNT = 10

private const val AUTO_BACKUP_INDEX_PREFS = "auto_backup_index"

private const val AUTO_BACKUP_INDEX_SEPARATOR = "\t"

private const val AUTO_BACKUP_INDEX_KEY_ARCHIVES = "archives"

private const val AUTO_BACKUP_INDEX_KEY_MANUAL_ARCHIVES = "manual_archives"

/**
 * Entries from the index, MediaStore and legacy files share this type; at most one of mediaUri or
 * file is normally expected to locate the archive, and both may be null.
 */
data class AutoBackupArchive(
    val name: String,
    val createdAtMillis: Long,
    val sizeBytes: Long,
    internal val mediaUri: Uri? = null,
    internal val file: File? = null
)

object AutoBackupManager {

    // Merges all known daily backup sources, keeping the first entry per name, newest first.
    suspend fun listDailyBackups(context: Context): List<AutoBackupArchive> = withContext(Dispatchers.IO) {
        val appContext = context.applicationContext
        // MediaStore is only queried on API 29 and up; older devices rely on the index and legacy
        // files alone.
        val merged = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Order matters: distinctBy keeps the first entry per name, so an indexed entry wins
            // over a MediaStore or legacy entry with the same name.
            AutoBackupManager.listIndexedBackups(appContext, AUTO_BACKUP_INDEX_KEY_ARCHIVES) +
                AutoBackupManager.listMediaStoreBackups(appContext) +
                AutoBackupManager.listLegacyFileBackups(appContext)
        } else {
            AutoBackupManager.listIndexedBackups(appContext, AUTO_BACKUP_INDEX_KEY_ARCHIVES) +
                AutoBackupManager.listLegacyFileBackups(appContext)
        }

        // Sorting after dedup means the surviving entry's timestamp decides position; an empty
        // merge yields an empty list.
        merged
            .distinctBy { it.name }
            .sortedByDescending { it.createdAtMillis }
    }

    // Merges all known manual backup sources, keeping the first entry per name, newest first.
    suspend fun listManualBackups(context: Context): List<AutoBackupArchive> = withContext(Dispatchers.IO) {
        val appContext = context.applicationContext
        val merged = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Same precedence as daily backups: index first, then MediaStore, then legacy files.
            AutoBackupManager.listIndexedBackups(appContext, AUTO_BACKUP_INDEX_KEY_MANUAL_ARCHIVES) +
                AutoBackupManager.listMediaStoreManualBackups(appContext) +
                AutoBackupManager.listLegacyManualBackups(appContext)
        } else {
            AutoBackupManager.listIndexedBackups(appContext, AUTO_BACKUP_INDEX_KEY_MANUAL_ARCHIVES) +
                AutoBackupManager.listLegacyManualBackups(appContext)
        }

        merged
            .distinctBy { it.name }
            .sortedByDescending { it.createdAtMillis }
    }
}
