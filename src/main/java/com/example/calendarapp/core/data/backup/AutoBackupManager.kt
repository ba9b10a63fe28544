/*
 * Creates, lists, prunes and schedules backup archives, writing through MediaStore under Documents
 * on Android 10 (Q) and newer and to plain files in the app's external documents folder on older
 * versions. Daily automatic archives and manual archives each have their own folder, their own
 * listing queries and their own SharedPreferences index. Creation goes through
 * BackupArchiveExporter and then records the archive in the index. Listing merges the index,
 * MediaStore and file-system results, removes duplicate names and sorts newest first. The daily
 * creation paths run creation and pruning under one shared mutex, while schedule, cancel and sync
 * drive a WorkManager periodic job and the rolling backup manager from the enabled setting.
 */
package com.example.calendarapp.core.data.backup

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.net.toUri
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.example.calendarapp.core.data.AppSettingsPrefs
import java.io.File
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Unique work name, so repeated schedule calls update one periodic job and cancel stops that same
 * job.
 */
private const val AUTO_BACKUP_WORK_NAME = "calendar_app_auto_backup"

private const val AUTO_BACKUP_FOLDER_NAME = "CalendarApp"

private const val MANUAL_BACKUP_FOLDER_NAME = "manual_backups"

private const val AUTO_BACKUP_PREFIX = "CalendarApp_auto_"

/**
 * Serves two roles: the number of newest daily archives kept on disk by cleanupOldBackups and the
 * cap on daily index entries in rememberBackup.
 */
private const val AUTO_BACKUP_KEEP_COUNT = 10

private const val AUTO_BACKUP_INDEX_PREFS = "auto_backup_index"

/**
 * Separates the four fields within one index line; whole entries are separated by newlines in
 * writeIndexedBackups.
 */
private const val AUTO_BACKUP_INDEX_SEPARATOR = "\t"

private const val AUTO_BACKUP_INDEX_KEY_ARCHIVES = "archives"

private const val AUTO_BACKUP_INDEX_KEY_MANUAL_ARCHIVES = "manual_archives"

object AutoBackupManager {

    /**
     * Relative MediaStore location shown to the user on Q and newer; the same folder is written as
     * RELATIVE_PATH in createMediaStoreBackup.
     */
    val folderLabel = "Documents/CalendarApp"

    val manualBackupFolderLabel = "Documents/CalendarApp/manual_backups"

    /**
     * Returns a display label only; before Q it is the absolute path of legacyFolder, which lies
     * under internal filesDir when external storage is unavailable.
     */
    fun getFolderLabel(context: Context): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return folderLabel
        return legacyFolder(context.applicationContext).absolutePath
    }

    fun getManualBackupFolderLabel(context: Context): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return manualBackupFolderLabel
        return legacyManualFolder(context.applicationContext).absolutePath
    }

    /**
     * Creates a daily archive unconditionally, unlike ensureDailyBackup, and prunes only after a
     * Success, so a failed attempt never deletes older archives.
     */
    suspend fun createAutoBackup(context: Context): BackupExportResult =
        withContext(Dispatchers.IO) {
            val appContext = context.applicationContext
            dailyMutex.withLock {
                createDailyBackup(appContext).also { result ->
                    if (result is BackupExportResult.Success) {
                        cleanupOldBackups(appContext)
                    }
                }
            }
        }

    /**
     * Creates a daily archive only if none exists from today. Example: if the newest entry has a
     * time of 08:00 today, that time is at or after local midnight and nothing is done; if it is
     * 23:59 yesterday, a new archive is made and old ones pruned.
     */
    internal suspend fun ensureDailyBackup(context: Context) {
        withContext(Dispatchers.IO) {
            val appContext = context.applicationContext
            dailyMutex.withLock {
                // Epoch milliseconds of local midnight today in the device's default time zone.
                val todayStartMillis = LocalDate.now()
                    .atStartOfDay(ZoneId.systemDefault())
                    .toInstant()
                    .toEpochMilli()
                // Nothing to do if today's backup already exists.
                val latest = listDailyBackups(appContext).firstOrNull()
                // The newest entry is enough because listDailyBackups sorts by createdAtMillis
                // descending; index entries carry the manifest time, MediaStore entries
                // DATE_MODIFIED and files lastModified.
                if (latest != null && latest.createdAtMillis >= todayStartMillis) return@withLock
                if (createDailyBackup(appContext) is BackupExportResult.Success) {
                    cleanupOldBackups(appContext)
                }
            }
        }
    }

    /**
     * Takes no lock itself; the create and ensure paths call it while holding dailyMutex. An empty
     * stored password becomes null, so the exporter receives no password.
     */
    internal suspend fun createDailyBackup(context: Context): BackupExportResult =
        withContext(Dispatchers.IO) {
            val appContext = context.applicationContext
            val password = AppSettingsPrefs.getAutoBackupPassword(appContext).takeIf { it.isNotEmpty() }
            val archiveName = defaultAutoBackupName()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                createMediaStoreBackup(appContext, archiveName, password)
            } else {
                createLegacyFileBackup(appContext, archiveName, password)
            }
        }

    suspend fun createManualBackup(
        context: Context,
        archiveName: String,
        options: FullBackupOptions,
        password: String?,
    ): BackupExportResult =
        withContext(Dispatchers.IO) {
            val appContext = context.applicationContext
            // A name that is blank after trimming is replaced by the fallback; the result always
            // ends in .calendarbackup.
            val safeName = sanitizeBackupArchiveName(
                fileName = archiveName,
                fallbackName = "CalendarApp_manual_${LocalDateTime.now().format(DateTimeFormatter.ofPattern(""))}.calendarbackup",
            )
            // manualArchiveName returns its input unchanged, so both branches currently yield the
            // same name.
            val finalName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                manualArchiveName(safeName)
            } else {
                safeName
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                createMediaStoreManualBackup(appContext, finalName, options, password)
            } else {
                createLegacyManualBackup(appContext, finalName, options, password)
            }
        }

    /**
     * Runs the job daily, starting at the next local midnight. Example: at 22:30 the first run is
     * tomorrow 00:00, giving a delay of 90 minutes.
     */
    fun schedule(context: Context) {
        val now = LocalDateTime.now()
        var firstRun = now.toLocalDate().plusDays(1).atStartOfDay()
        // Guard: moves the first run one more day only if that midnight is not strictly after now.
        if (!firstRun.isAfter(now)) firstRun = firstRun.plusDays(1)
        // toMinutes truncates, so at 23:59:30 the gap is 0 minutes; the floor of 1 keeps the delay
        // positive.
        val initialDelayMinutes = java.time.Duration.between(now, firstRun).toMinutes().coerceAtLeast(1)
        val request = PeriodicWorkRequestBuilder<AutoBackupWorker>(1, TimeUnit.DAYS)
            .setInitialDelay(initialDelayMinutes, TimeUnit.MINUTES)
            .build()
        // UPDATE keeps an already enqueued job and changes its spec instead of adding a second
        // one.
        WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
            AUTO_BACKUP_WORK_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            request,
        )
    }

    fun cancel(context: Context) {
        WorkManager.getInstance(context.applicationContext).cancelUniqueWork(AUTO_BACKUP_WORK_NAME)
    }

    /**
     * Brings the periodic job and the rolling backup into line with the current setting; call it
     * after the setting changes.
     */
    suspend fun sync(context: Context) {
        val enabled = AppSettingsPrefs.getAutoBackupEnabled(context.applicationContext)
        if (enabled) {
            schedule(context)
            RollingBackupManager.request(context)
        } else {
            cancel(context)
            RollingBackupManager.cancelPending(context)
        }
    }

    /**
     * Puts the latest rolling archive, if there is one, ahead of the daily archives; that entry is
     * not deduplicated against the daily list.
     */
    suspend fun listBackups(context: Context): List<AutoBackupArchive> = listOfNotNull(
        RollingBackupManager.latestArchive(context)
    ) + listDailyBackups(context)

    // Merges all known daily backup sources, keeping the first entry per name, newest first.
    internal suspend fun listDailyBackups(context: Context): List<AutoBackupArchive> = withContext(Dispatchers.IO) {
        val appContext = context.applicationContext
        // Order matters: distinctBy keeps the first entry per name, so index entries win over
        // MediaStore and file entries of the same name.
        val merged = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            AutoBackupManager.listIndexedBackups(appContext, AUTO_BACKUP_INDEX_KEY_ARCHIVES) +
                AutoBackupManager.listMediaStoreBackups(appContext) +
                AutoBackupManager.listLegacyFileBackups(appContext)
        } else {
            AutoBackupManager.listIndexedBackups(appContext, AUTO_BACKUP_INDEX_KEY_ARCHIVES) +
                AutoBackupManager.listLegacyFileBackups(appContext)
        }

        merged
            .distinctBy { it.name }
            .sortedByDescending { it.createdAtMillis }
    }

    // Merges all known manual backup sources, keeping the first entry per name, newest first.
    suspend fun listManualBackups(context: Context): List<AutoBackupArchive> = withContext(Dispatchers.IO) {
        val appContext = context.applicationContext
        val merged = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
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

    /**
     * Keeps the newest AUTO_BACKUP_KEEP_COUNT daily archives. Example: with 12 listed, drop(10)
     * leaves the 2 oldest, and both are deleted. File URIs are deleted from disk, content URIs
     * through the resolver, and entries without a URI are looked up by name in legacyFolder.
     */
    internal suspend fun cleanupOldBackups(context: Context) {
        listDailyBackups(context)
            .drop(AUTO_BACKUP_KEEP_COUNT)
            .forEach { archive ->
                when {
                    archive.uri?.scheme == "file" -> archive.uri?.path?.let { File(it).delete() }
                    archive.uri != null -> context.contentResolver.delete(archive.uri, null, null)
                    else -> legacyFolder(context).resolve(archive.name).delete()
                }
            }
    }

    /**
     * Inserts a pending MediaStore row, lets the exporter write into it, and then either publishes
     * the row or deletes it, so a failed export leaves no pending row behind.
     */
    internal suspend fun createMediaStoreBackup(
        context: Context,
        archiveName: String,
        password: String?,
    ): BackupExportResult {
        val resolver = context.contentResolver
        val collection = MediaStore.Files.getContentUri("external")
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, archiveName)
            put(MediaStore.MediaColumns.MIME_TYPE, "application/zip")
            put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                "${Environment.DIRECTORY_DOCUMENTS}/CalendarApp/",
            )
            // A pending item is hidden from other apps until IS_PENDING is cleared after a
            // successful export.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        // A null insert means no row was created; the method returns Failed before the exporter
        // runs.
        val uri = resolver.insert(collection, values)
            ?: return BackupExportResult.Failed("Не удалось создать файл автосохранения.")

        val result = BackupArchiveExporter.createFullBackup(
            context = context,
            outputUri = uri,
            requestedName = archiveName,
            password = password,
            backupKind = BackupArchiveExporter.BACKUP_KIND_AUTOMATIC,
        )

        if (result is BackupExportResult.Success) {
            resolver.update(
                uri,
                ContentValues().apply {
                    put(MediaStore.MediaColumns.IS_PENDING, 0)
                },
                null,
                null,
            )
            // The size is read back from MediaStore after publishing, because the exporter result
            // shown here carries no size.
            rememberBackup(
                context,
                AutoBackupArchive(
                    name = archiveName,
                    createdAtMillis = result.manifest.createdAt,
                    sizeBytes = queryArchiveSize(context, uri),
                    uri = uri,
                ),
            )
        } else {
            resolver.delete(uri, null, null)
        }
        return result
    }

    /**
     * Writes straight to a file in legacyFolder with no pending step. The index entry is stored
     * without a URI, so cleanupOldBackups finds it by name in legacyFolder.
     */
    internal suspend fun createLegacyFileBackup(
        context: Context,
        archiveName: String,
        password: String?,
    ): BackupExportResult {
        val folder = legacyFolder(context)
        val file = folder.resolve(archiveName)
        val result = BackupArchiveExporter.createFullBackupFile(
            context = context,
            outputFile = file,
            requestedName = archiveName,
            password = password,
            backupKind = BackupArchiveExporter.BACKUP_KIND_AUTOMATIC,
        )
        if (result is BackupExportResult.Success) {
            rememberBackup(
                context,
                AutoBackupArchive(
                    name = archiveName,
                    createdAtMillis = result.manifest.createdAt,
                    sizeBytes = file.length(),
                    uri = null,
                ),
            )
        }
        return result
    }

    /**
     * Follows the same pending, export and publish-or-delete steps as createMediaStoreBackup, but
     * uses the manual_backups folder, the caller's options, the manual kind and the manual index.
     */
    internal suspend fun createMediaStoreManualBackup(
        context: Context,
        archiveName: String,
        options: FullBackupOptions,
        password: String?,
    ): BackupExportResult {
        val resolver = context.contentResolver
        val collection = MediaStore.Files.getContentUri("external")
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, archiveName)
            put(MediaStore.MediaColumns.MIME_TYPE, "application/zip")
            put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                "${Environment.DIRECTORY_DOCUMENTS}/CalendarApp/manual_backups/",
            )
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = resolver.insert(collection, values)
            ?: return BackupExportResult.Failed("Не удалось создать файл резервной копии.")

        val result = BackupArchiveExporter.createFullBackup(
            context = context,
            outputUri = uri,
            requestedName = archiveName,
            options = options,
            password = password,
            backupKind = BackupArchiveExporter.BACKUP_KIND_MANUAL,
        )
        if (result is BackupExportResult.Success) {
            resolver.update(
                uri,
                ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) },
                null,
                null,
            )
            rememberManualBackup(
                context,
                AutoBackupArchive(
                    name = archiveName,
                    createdAtMillis = result.manifest.createdAt,
                    sizeBytes = queryArchiveSize(context, uri),
                    uri = uri,
                ),
            )
        } else {
            resolver.delete(uri, null, null)
        }
        return result
    }

    /**
     * Unlike the daily legacy path, this stores the file URI in the index entry.
     */
    internal suspend fun createLegacyManualBackup(
        context: Context,
        archiveName: String,
        options: FullBackupOptions,
        password: String?,
    ): BackupExportResult {
        val folder = legacyManualFolder(context)
        val file = folder.resolve(archiveName)
        val result = BackupArchiveExporter.createFullBackupFile(
            context = context,
            outputFile = file,
            requestedName = archiveName,
            options = options,
            password = password,
            backupKind = BackupArchiveExporter.BACKUP_KIND_MANUAL,
        )
        if (result is BackupExportResult.Success) {
            rememberManualBackup(
                context,
                AutoBackupArchive(
                    name = archiveName,
                    createdAtMillis = result.manifest.createdAt,
                    sizeBytes = file.length(),
                    uri = file.toUri(),
                ),
            )
        }
        return result
    }

    /**
     * Puts the new entry first and drops any older entry with the same name, then sorts and caps
     * the list. Example: 10 stored entries plus a new one give 11, and take(10) drops the oldest.
     */
    private fun rememberBackup(context: Context, archive: AutoBackupArchive) {
        val updated = (listOf(archive) + listIndexedBackups(context, AUTO_BACKUP_INDEX_KEY_ARCHIVES)
            .filter { it.name != archive.name })
            .sortedByDescending { it.createdAtMillis }
            .take(AUTO_BACKUP_KEEP_COUNT)
        writeIndexedBackups(context, AUTO_BACKUP_INDEX_KEY_ARCHIVES, updated)
    }

    /**
     * Same merge as rememberBackup, but the manual index has no cap.
     */
    private fun rememberManualBackup(context: Context, archive: AutoBackupArchive) {
        val updated = (listOf(archive) + listIndexedBackups(context, AUTO_BACKUP_INDEX_KEY_MANUAL_ARCHIVES)
            .filter { it.name != archive.name })
            .sortedByDescending { it.createdAtMillis }
        writeIndexedBackups(context, AUTO_BACKUP_INDEX_KEY_MANUAL_ARCHIVES, updated)
    }

    /**
     * A missing key gives an empty list; lines that fail to decode are skipped.
     */
    private fun listIndexedBackups(context: Context, key: String): List<AutoBackupArchive> =
        indexPrefs(context)
            .getString(key, null)
            ?.lineSequence()
            ?.mapNotNull { line -> decodeIndexedBackup(line) }
            ?.toList()
            ?: emptyList()

    private fun writeIndexedBackups(
        context: Context,
        key: String,
        archives: List<AutoBackupArchive>,
    ) {
        // apply() writes asynchronously, so the in-memory value is visible to the next read at
        // once while the disk write may finish later.
        indexPrefs(context).edit()
            .putString(
                key,
                archives.joinToString(separator = "\n") { archive -> encodeIndexedBackup(archive) }
            )
            .apply()
    }

    private fun indexPrefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(AUTO_BACKUP_INDEX_PREFS, Context.MODE_PRIVATE)

    // One archive per line: name, creation time, size and uri, separated by tabs.
    private fun encodeIndexedBackup(archive: AutoBackupArchive): String =
        listOf(
            archive.name,
            archive.createdAtMillis.toString(),
            archive.sizeBytes.toString(),
            archive.uri?.toString().orEmpty(),
        ).joinToString(separator = AUTO_BACKUP_INDEX_SEPARATOR)

    /**
     * Rejects lines with fewer than four fields or a blank name; unparsable numbers become 0 and a
     * blank URI becomes null. Example: "a.calendarbackup", 1700, 2048 and an empty last field
     * split into four parts, so the entry decodes with a null uri.
     */
    private fun decodeIndexedBackup(raw: String): AutoBackupArchive? {
        val parts = raw.split(AUTO_BACKUP_INDEX_SEPARATOR)
        if (parts.size < 4) return null
        val name = parts[0].ifBlank { null } ?: return null
        return AutoBackupArchive(
            name = name,
            createdAtMillis = parts[1].toLongOrNull() ?: 0L,
            sizeBytes = parts[2].toLongOrNull() ?: 0L,
            uri = parts[3].ifBlank { null }?.toUri(),
        )
    }

    /**
     * Queries by display-name pattern and keeps only rows in the daily folder; any exception
     * during the query yields an empty list.
     */
    private fun listMediaStoreBackups(context: Context): List<AutoBackupArchive> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return emptyList()

        val collection = MediaStore.Files.getContentUri("external")
        val projection = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.DATE_MODIFIED,
            MediaStore.MediaColumns.RELATIVE_PATH,
            MediaStore.MediaColumns.SIZE,
        )
        val selection = "${MediaStore.MediaColumns.DISPLAY_NAME} LIKE ?"
        val args = arrayOf("CalendarApp_auto_%.calendarbackup")
        return runCatching {
            context.contentResolver.query(
                collection,
                projection,
                selection,
                args,
                null,
            )?.use { cursor ->
                val idCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
                val nameCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
                val dateCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED)
                val pathCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)
                val sizeCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
                buildList {
                    while (cursor.moveToNext()) {
                        val id = cursor.getLong(idCol)
                        val relativePath = cursor.getString(pathCol).orEmpty()
                        // Blank paths pass this check too, so matching rows without a relative
                        // path are still listed.
                        if (!isAutoBackupRelativePath(relativePath)) continue
                        add(
                            AutoBackupArchive(
                                name = cursor.getString(nameCol).orEmpty(),
                                createdAtMillis = cursor.getLong(dateCol) * 1000L,
                                sizeBytes = cursor.getLong(sizeCol),
                                uri = ContentUris.withAppendedId(collection, id),
                            )
                        )
                    }
                }
            }.orEmpty()
        }.getOrDefault(emptyList())
    }

    private fun listMediaStoreManualBackups(context: Context): List<AutoBackupArchive> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return emptyList()
        val collection = MediaStore.Files.getContentUri("external")
        val projection = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.DATE_MODIFIED,
            MediaStore.MediaColumns.RELATIVE_PATH,
            MediaStore.MediaColumns.SIZE,
        )
        val selection = "${MediaStore.MediaColumns.DISPLAY_NAME} LIKE ?"
        // Matches every .calendarbackup name; the relative-path check below is the only thing
        // limiting results to the manual folder.
        val args = arrayOf("%.calendarbackup")
        return runCatching {
            context.contentResolver.query(
                collection,
                projection,
                selection,
                args,
                null,
            )?.use { cursor ->
                val idCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
                val nameCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
                val dateCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED)
                val pathCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)
                val sizeCol = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
                buildList {
                    while (cursor.moveToNext()) {
                        if (!isManualBackupRelativePath(cursor.getString(pathCol).orEmpty())) continue
                        add(
                            AutoBackupArchive(
                                name = cursor.getString(nameCol).orEmpty(),
                                createdAtMillis = cursor.getLong(dateCol) * 1000L,
                                sizeBytes = cursor.getLong(sizeCol),
                                uri = ContentUris.withAppendedId(collection, cursor.getLong(idCol)),
                            )
                        )
                    }
                }
            }.orEmpty()
        }.getOrDefault(emptyList())
    }

    /**
     * Returns 0 when the query throws, returns no cursor or finds no row.
     */
    private fun queryArchiveSize(context: Context, uri: Uri): Long =
        runCatching {
            context.contentResolver.query(
                uri,
                arrayOf(MediaStore.MediaColumns.SIZE),
                null,
                null,
                null,
            )?.use { cursor ->
                if (!cursor.moveToFirst()) 0L
                else cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE))
            } ?: 0L
        }.getOrDefault(0L)

    /**
     * listFiles returns null when the folder does not exist, which ends up as an empty list.
     */
    private fun listLegacyFileBackups(context: Context): List<AutoBackupArchive> {
        return runCatching {
            legacyFolder(context)
                .listFiles { file ->
                    file.isFile &&
                        file.name.startsWith(AUTO_BACKUP_PREFIX) &&
                        file.name.endsWith(".calendarbackup")
                }
                ?.map {
                    AutoBackupArchive(
                        name = it.name,
                        createdAtMillis = it.lastModified(),
                        sizeBytes = it.length(),
                        uri = it.toUri(),
                    )
                }
                .orEmpty()
        }.getOrDefault(emptyList())
    }

    private fun listLegacyManualBackups(context: Context): List<AutoBackupArchive> {
        return runCatching {
            legacyManualFolder(context)
                .listFiles { file ->
                    file.isFile && file.name.endsWith(".calendarbackup")
                }
                ?.map {
                    AutoBackupArchive(
                        name = it.name,
                        createdAtMillis = it.lastModified(),
                        sizeBytes = it.length(),
                        uri = it.toUri(),
                    )
                }
                .orEmpty()
        }.getOrDefault(emptyList())
    }

    /**
     * Normalizes separators and trailing slashes before comparing. Example:
     * "Documents/CalendarApp/" becomes "Documents/CalendarApp" and matches, while
     * "Documents/CalendarApp/manual_backups/" ends in "/manual_backups" and is excluded from the
     * daily list.
     */
    private fun isAutoBackupRelativePath(relativePath: String): Boolean {
        val normalized = relativePath.trim().replace('\\', '/').trimEnd('/')
        return normalized.isBlank() ||
            normalized == "${Environment.DIRECTORY_DOCUMENTS}/CalendarApp" ||
            normalized.endsWith("/CalendarApp")
    }

    /**
     * Uses the same normalization as isAutoBackupRelativePath, applied to the manual_backups
     * subfolder; blank paths are accepted.
     */
    private fun isManualBackupRelativePath(relativePath: String): Boolean {
        val normalized = relativePath.trim().replace('\\', '/').trimEnd('/')
        return normalized.isBlank() ||
            normalized == "${Environment.DIRECTORY_DOCUMENTS}/CalendarApp/manual_backups" ||
            normalized.endsWith("/CalendarApp/manual_backups")
    }

    /**
     * Uses Documents/CalendarApp under the app's external files dir, or CalendarApp under filesDir
     * when there is no external dir; the folder is not created here.
     */
    private fun legacyFolder(context: Context): File =
        File(
            context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
                ?: context.filesDir,
            AUTO_BACKUP_FOLDER_NAME,
        )

    private fun legacyManualFolder(context: Context): File =
        File(legacyFolder(context), MANUAL_BACKUP_FOLDER_NAME)

    /**
     * The random UUID keeps names distinct even when two archives share a timestamp, so they do
     * not replace each other in the index. The prefix is what listLegacyFileBackups filters on.
     */
    internal fun defaultAutoBackupName(): String {
        val timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern(""))
        return "CalendarApp_auto_${timestamp}_${UUID.randomUUID()}.calendarbackup"
    }

    /**
     * kotlinx Mutex is not reentrant, so code that already holds it must call createDailyBackup
     * and cleanupOldBackups directly instead of createAutoBackup or ensureDailyBackup.
     */
    internal val dailyMutex = Mutex()

    // Trims the name, replaces characters file systems reject with "_", falls back when blank and
    // keeps the ".calendarbackup" extension.
    private fun sanitizeBackupArchiveName(fileName: String, fallbackName: String): String {
        // Example: "  my:backup " becomes "my_backup" and then "my_backup.calendarbackup", while
        // "notes.CALENDARBACKUP" is kept as is because the extension check ignores case.
        val cleaned = fileName.trim().replace(Regex("[\\\\/:*?\"<>|]"), "_").ifBlank { fallbackName }
        return if (cleaned.endsWith(".calendarbackup", ignoreCase = true)) cleaned else "$cleaned.calendarbackup"
    }

    // MediaStore stores the display name as given; the index is keyed by this same name.
    private fun manualArchiveName(safeName: String): String = safeName

}
