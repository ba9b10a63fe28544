/*
 * Keeps a single rolling backup generation in the app's no-backup files directory in step with the
 * app data, and reports progress and errors through a status flow. Change events from
 * BackupDataCoordinator mark the status stale at once and, after five quiet seconds, run
 * maintenance. A failed run queues a unique RollingBackupWorker job to retry. Maintenance exports
 * a full backup, hashes its payloads and writes a new generation only when the revision or hash
 * differs from the stored one. One mutex orders updating, listing and copying the rolling file.
 */
package com.example.calendarapp.core.data.backup

import android.content.Context
import android.net.Uri
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.example.calendarapp.core.data.AppSettingsPrefs
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Keeps one current local backup generation up to date. */
object RollingBackupManager {
    private const val WORK_NAME = "calendar_app_rolling_backup"

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope and every later collector or
     * request.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val updateMutex = Mutex()
    private val statusState = MutableStateFlow(RollingBackupStatus())
    /**
     * Read and written only inside the synchronized start, so two callers cannot both start a
     * collector.
     */
    private var started = false

    val status: StateFlow<RollingBackupStatus> = statusState.asStateFlow()

    @Synchronized
    fun start(context: Context) {
        // Repeated calls return here, so change events are collected once per process.
        if (started) return
        started = true
        val appContext = context.applicationContext
        scope.launch {
            // onEach runs before debounce, so each event clears dataRevision at once while a burst
            // collapses into one run. For example, events at 0 s, 2 s and 4 s give a single
            // maintenance at 9 s.
            BackupDataCoordinator.changeEvents
                .onEach { statusState.value = statusState.value.copy(dataRevision = null) }
                .debounce(5_000)
                .collect { if (!runMaintenance(appContext)) enqueueRetry(appContext) }
        }
    }

    fun request(context: Context) {
        val appContext = context.applicationContext
        scope.launch {
            // Unlike change events, an explicit request is not debounced.
            if (!runMaintenance(appContext)) enqueueRetry(appContext)
        }
    }

    fun cancelPending(context: Context) {
        WorkManager.getInstance(context.applicationContext).cancelUniqueWork(WORK_NAME)
    }

    private fun enqueueRetry(context: Context) {
        // KEEP drops this request if a retry with the same name is already pending, so at most one
        // is queued.
        WorkManager.getInstance(context).enqueueUniqueWork(
            WORK_NAME,
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequest.Builder(RollingBackupWorker::class.java).build()
        )
    }

    suspend fun runMaintenance(context: Context): Boolean {
        return try {
            // Disabled auto backup counts as success, so no retry is queued for it.
            if (!AppSettingsPrefs.getAutoBackupEnabled(context)) return true
            ensureLatest(context)
            AutoBackupManager.ensureDailyBackup(context)
            true
        } catch (err: CancellationException) {
            // Cancellation is rethrown so a cancelled coroutine is not turned into a failure and a
            // queued retry.
            throw err
        } catch (err: Exception) {
            statusState.value = statusState.value.copy(
                isCreating = false,
                error = err.message ?: "Не удалось обновить локальную копию."
            )
            false
        }
    }

    internal suspend fun ensureLatest(context: Context): RollingBackupGeneration = withContext(Dispatchers.IO) {
        updateMutex.withLock {
            val appContext = context.applicationContext
            val store = store(appContext)
            val current = store.latest()
            statusState.value = statusState.value.copy(isCreating = true, error = null)
            try {
                val (export, password) = BackupDataCoordinator.exclusive {
                    val exported = BackupArchiveExporter.collectFullBackup(
                        context = appContext,
                        requestedName = "CalendarApp_latest.calendarbackup",
                        options = FullBackupOptions(),
                        backupKind = BackupArchiveExporter.BACKUP_KIND_AUTOMATIC
                    )
                    exported to AppSettingsPrefs.getAutoBackupPassword(appContext)
                }
                // A manifest without a revision throws here; the catch below records the error and
                // rethrows.
                val dataRevision = requireNotNull(export.manifest.localDataRevision)
                val payloads = BackupArchiveExporter.payloadEntries(export)
                // The task list is hashed in its stable JSON form.
                val hashedPayloads = payloads.mapValues { (path, bytes) ->
                    if (path == "data/tasks.json") {
                        stableTaskSnapshotJson(bytes.decodeToString()).toByteArray()
                    } else {
                        bytes
                    }
                }
                // Only the task list is hashed in its stable form. Every other payload is hashed
                // as exported.
                val contentHash = snapshotContentHash(hashedPayloads)
                // Same revision and same hash reuse the stored generation and write no file.
                val generation = if (
                    current?.dataRevision == dataRevision && current.contentHash == contentHash
                ) {
                    current
                } else {
                    store.publish(
                        dataRevision = dataRevision,
                        contentHash = contentHash,
                        createdAt = export.manifest.createdAt,
                        write = { file ->
                            BackupArchiveExporter.writeSnapshotFile(export, file, password)
                        },
                        verify = { file ->
                            verifySnapshotArchive(file, password, payloads, dataRevision)
                        }
                    )
                }
                // A new status object replaces the old one instead of a copy. dataRevision is read
                // again, so it can differ from the exported revision if data changed during the
                // run.
                statusState.value = RollingBackupStatus(
                    dataRevision = BackupArchiveExporter.currentBackupRevision(appContext),
                    latestBackupRevision = generation.dataRevision,
                    createdAtMillis = generation.createdAt
                )
                generation
            } catch (err: Exception) {
                statusState.value = statusState.value.copy(
                    isCreating = false,
                    error = if (err is CancellationException) "Создание копии прервано." else err.message
                )
                throw err
            }
        }
    }

    suspend fun latestArchive(context: Context): AutoBackupArchive? = withContext(Dispatchers.IO) {
        updateMutex.withLock {
            val store = store(context.applicationContext)
            // No generation yet gives a null archive.
            val generation = store.latest() ?: return@withContext null
            val file = store.file(generation)
            AutoBackupArchive(
                name = "Актуальная локальная копия",
                createdAtMillis = generation.createdAt,
                sizeBytes = file.length(),
                uri = Uri.fromFile(file)
            )
        }
    }

    /**
     * Copies a rolling backup file to [target] under the update lock, so the file cannot be
     * replaced during the copy. Any other URI is returned unchanged.
     */
    suspend fun prepareRestoreUri(context: Context, uri: Uri, target: File): Uri = withContext(Dispatchers.IO) {
        // Only file URIs can point at the rolling directory; any other scheme passes through.
        if (uri.scheme != "file") return@withContext uri
        val source = File(uri.path ?: return@withContext uri)
        // Canonical paths make links or ".." segments resolve before the parent is compared with
        // the store directory.
        if (source.canonicalFile.parentFile != File(context.noBackupFilesDir, "rolling_backup").canonicalFile) {
            return@withContext uri
        }
        updateMutex.withLock {
            // The file is missing when a newer generation has replaced it since the list was
            // built, and check then throws an IllegalStateException.
            check(source.isFile) {
                "Эта актуальная копия уже обновлена. Откройте список копий заново."
            }
            source.copyTo(target, overwrite = true)
            Uri.fromFile(target)
        }
    }

    /**
     * Builds a new store object for each call over the same directory that prepareRestoreUri
     * checks against.
     */
    private fun store(context: Context) =
        RollingBackupStore(File(context.noBackupFilesDir, "rolling_backup"))
}
