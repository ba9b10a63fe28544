/*
 * Coordinates this app's cloud synchronization with a Yandex Disk remote and publishes its state
 * through StateFlows that the UI can observe: status, restored variants, the review draft and a
 * counter of applied changes. Most public entry points switch to the IO dispatcher and serialize
 * on one mutex through onIoLocked before delegating to the matching *Work function. perform drives
 * a single run: it clears any storage block, loads the OAuth token and password key, makes sure
 * the remote group profile exists, runs SyncRunner, then persists the state and reports the
 * result. Errors pass through handleError and advance a persisted failure counter. start schedules
 * a periodic WorkManager job and launches the background loops once, while editing guards decide
 * whether incoming changes may be applied.
 */
package com.example.calendarapp.core.data.sync

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.example.calendarapp.core.auth.YandexOAuthTokenStore
import com.example.calendarapp.core.data.backup.BackupDataCoordinator
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.time.LocalDate
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.SerializationException

object CloudSyncManager {
    /**
     * SupervisorJob keeps one failing launched coroutine from cancelling its siblings in this
     * long-lived scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * A kotlinx Mutex is not reentrant, so code already holding it must not call another
     * onIoLocked entry point, or it suspends forever.
     */
    internal val mutex = Mutex()
    internal val mutableStatus = MutableStateFlow(CloudSyncStatus())
    val status: StateFlow<CloudSyncStatus> = mutableStatus.asStateFlow()

    internal val mutableRestored = MutableStateFlow<List<CloudSyncConflict>>(emptyList())
    val restoredVariants: StateFlow<List<CloudSyncConflict>> = mutableRestored.asStateFlow()
    private var started = false
    /**
     * Volatile so background coroutines see the latest value written by onForeground.
     */
    @Volatile internal var foreground = false

    internal val reviewMutex = Mutex()
    internal val mutableReview = MutableStateFlow<SyncReviewDraft?>(null)
    val review: StateFlow<SyncReviewDraft?> = mutableReview.asStateFlow()
    /**
     * Incremented once per perform run that applied data, so observers can react to each
     * application rather than to a value.
     */
    internal val mutableApplied = MutableStateFlow(0L)
    val appliedChanges: StateFlow<Long> = mutableApplied.asStateFlow()
    /**
     * A concurrent set of owner names; while it is non-empty, perform's mayApply refuses to apply
     * changes except in the review and history cases.
     */
    internal val editingGuards = ConcurrentHashMap.newKeySet<String>()

    /**
     * Adding an owner twice is harmless. Follow-up work launches only when this call really
     * removed the owner and left the set empty, so releasing "review" while "history" is still
     * held, or releasing an owner that was never held, launches nothing.
     */
    fun setEditingGuard(context: Context, owner: String, blocked: Boolean) {
        if (blocked) editingGuards.add(owner)
        else if (editingGuards.remove(owner) && editingGuards.isEmpty()) scope.launch { setEditingGuardWork(context) }
    }

    /**
     * Each call creates a new SyncLocalStore over the given group's directory, defaulting to the
     * active group.
     */
    internal fun store(context: Context, group: String = SyncGroupLocal.activeId(context)) = SyncLocalStore(SyncGroupLocal.directory(context, group))
    /**
     * The root directory comes from the group's stored rootFolder flag. true gives "app:/<group>",
     * false with group "S1" gives "app:/sync-v1", and any other false gives
     * "app:/sync-v2/<group>", e.g. "app:/sync-v2/G7". A null flag leaves it null. A rejected token
     * clears exactly that token from the store.
     */
    internal fun remote(context: Context, token: String, group: String = SyncGroupLocal.activeId(context)) = YandexDiskSyncRemote(
        token = token,
        onTokenRejected = { YandexOAuthTokenStore(context).clearRejectedToken(token) },
        group = group,
        rootDirectory = store(context, group).read().rootFolder?.let { if (it) "app:/$group" else if (group == "S1") "app:/sync-v1" else "app:/sync-v2/$group" }
    )

    internal suspend fun listGroups(context: Context): List<SyncGroupInfo> = onIoLocked { listGroupsWork(context) }

    internal suspend fun configuredGroup(context: Context): Pair<String, Boolean>? = onIoLocked { configuredGroupWork(context) }

    /**
     * Does not take the mutex; without a stored token it throws IllegalStateException carrying the
     * sign-in message.
     */
    internal fun historyRemote(context: Context): YandexDiskSyncRemote {
        val token = YandexOAuthTokenStore(context).load()?.value ?: throw IllegalStateException("Сначала войдите через Яндекс ID.")
        return remote(context, token)
    }

    internal suspend fun historyDates(context: Context): List<LocalDate> = onIoLocked { historyDatesWork(context) }

    internal suspend fun previewHistory(context: Context, date: LocalDate): SyncHistoryPreview = onIoLocked { previewHistoryWork(context, date) }

    internal suspend fun restoreHistory(context: Context, preview: SyncHistoryPreview, sections: Set<SyncSection>): Boolean = onIoLocked { restoreHistoryWork(context, sections, preview) }

    suspend fun beginReview(context: Context) {
        onIoLocked { beginReviewWork(context) }
    }

    /**
     * Runs on IO without taking the mutex, unlike most entry points here.
     */
    suspend fun chooseReview(context: Context, conflict: CloudSyncConflict, variant: CloudSyncVariant): Unit = withContext(Dispatchers.IO) {
        chooseReviewWork(conflict, variant, context)
    }

    /**
     * Conflicts from the replica and restored variants are combined, then any whose key falls in
     * an excluded section is dropped. One variant is marked selected: the local one if present,
     * otherwise the one equal to the currently visible value for that key, otherwise none.
     */
    internal fun reviewConflicts(state: SyncLocalState): List<CloudSyncConflict> {
        val visible = SyncDocumentEngine.visible(state.replica.document)
        return (SyncConflictPresentation.conflicts(state.replica) + restoredVariants.value)
            .filter { SyncSections.included(it.key, state.excludedSections) }
            .map { base ->
                val current = base.variants.firstOrNull { it.isLocal }
                    ?: base.variants.firstOrNull { it.value == visible[base.key] }
                // sortedByDescending on a Boolean puts the single selected variant first, and the
                // stable sort keeps the rest in their original order.
                base.copy(variants = base.variants.map { it.copy(selected = it.id == current?.id) }
                    .sortedByDescending { it.selected })
            }
    }

    suspend fun finishReview(context: Context): Boolean = onIoLocked { finishReviewWork(context) }

    suspend fun setSection(context: Context, section: SyncSection, enabled: Boolean, useCloud: Boolean = true) {
        onIoLocked { setSectionWork(context, enabled, section, useCloud) }
    }

    fun onSettingsOpened(context: Context, signedIn: Boolean) {
        scope.launch { onSettingsOpenedWork(signedIn, context) }
    }

    suspend fun recover(context: Context): Unit = withContext(Dispatchers.IO) { recoverWork(context) }

    /**
     * Every locked entry point funnels through here, so the switch to IO always happens before the
     * lock is taken.
     */
    internal suspend fun <T> onIoLocked(block: suspend () -> T): T = withContext(Dispatchers.IO) { mutex.withLock { block() } }

    fun start(context: Context) {
        // Only the first call in a process schedules work and launches the loops.
        if (started) return
        started = true
        val app = context.applicationContext
        // KEEP leaves an already enqueued job with this unique name untouched. The job repeats
        // every 15 minutes, WorkManager's minimum interval, needs a connected network and backs
        // off exponentially from 30 seconds.
        WorkManager.getInstance(app).enqueueUniquePeriodicWork(
            "yandex_sync_v1",
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<CloudSyncWorker>(15, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
        )
        // Both loops get the application context, so they do not hold on to an Activity.
        scope.launch { periodicCloudSync(this, app) }
        scope.launch { startDebouncedSync(app) }
    }

    fun onForeground(context: Context, active: Boolean) {
        // The flag is stored on every call, but only becoming active launches work.
        foreground = active
        if (active) scope.launch { onForegroundWork(context) }
    }

    /**
     * Returns null for a group that is not password-protected. A protected group with no saved
     * secret throws instead of syncing without a key.
     */
    internal fun protectionKey(context: Context): String? =
        if (store(context).read().passwordProtected) SyncSecretStore(context).load()
            ?: throw IllegalStateException("Для этой синхронизации нужен пароль.") else null

    internal suspend fun verifyGroupAccess(
        context: Context,
        password: String?,
        group: String = SyncGroupLocal.activeId(context),
        requireExisting: Boolean = false
    ): String {
        // && binds tighter than ||, so a null password passes, while a given one needs at least 8
        // non-blank characters: "12345678" passes, "abc" fails with IllegalArgumentException.
        require(password == null || password.length >= 8 && password.isNotBlank()) { "Введите пароль минимум из 8 символов." }
        val oauth = YandexOAuthTokenStore(context)
        val remote = remote(context, oauth.load()?.value ?: throw IllegalStateException("Сначала войдите через Яндекс ID."), group)
        val account = remote.account()
        val localStore = store(context, group)
        val existing = BackupDataCoordinator.exclusive { existingState(localStore) }
        // A phone already bound to one account may not switch to another, though an unbound state
        // (null) accepts any account.
        check(existing.account == null || existing.account == account) { "На телефоне привязан другой аккаунт. Войдите в прежний аккаунт Яндекса." }
        // The newest listed copy is decoded with the password. With none listed, the newest daily
        // archive is decoded instead. With neither, requireExisting decides between throwing and
        // accepting. The decoded results are discarded, because these calls are made only for what
        // they throw.
        val current = remote.list().firstOrNull()
        if (current != null) SyncWire.decode(remote.get(current.id) ?: throw SyncHttpException(404), password, current.id, account, group)
        else remote.archiveDates().maxOrNull()?.let {
            remote.getArchive(it)
                ?.also { bytes -> SyncWire.decodeArchive(bytes, password, account, group) }
                ?: throw IllegalStateException("Дневная копия недоступна. Повторите попытку.")
        } ?: if (requireExisting) throw IllegalStateException("Эта синхронизация пока не содержит проверенной копии.") else null
        // A pending, not yet uploaded local copy is checked with the same password and account as
        // well.
        existing.pendingUpload?.let { SyncWire.decode(localStore.uploadFile().readBytes(), password, it.id, account, group) }
        return account
    }

    internal suspend fun activateGroup(
        context: Context,
        group: String,
        account: String,
        password: String?,
        excluded: Set<SyncSection>? = null,
        groupName: String? = null,
        groupCreatedAt: Long? = null,
        rootFolder: Boolean? = null
    ) {
        // The group switch runs under the backup coordinator's exclusive lock, and the restored
        // variants are refreshed only after that lock is released.
        BackupDataCoordinator.exclusive { activateGroupWork(context, account, group, password, excluded, groupName, groupCreatedAt, rootFolder) }
        refreshRestored(context)
    }

    suspend fun refreshRestored(context: Context): Unit = withContext(Dispatchers.IO) { refreshRestoredWork(context) }

    internal suspend fun selectExistingGroup(context: Context, group: SyncGroupInfo, passwordInput: String?): Boolean = onIoLocked { selectExistingGroupWork(group, context, passwordInput) }

    internal suspend fun createNewGroup(
        context: Context,
        name: String,
        passwordInput: String?,
        excluded: Set<SyncSection> = emptySet(),
        legacy: Boolean = false
    ): SyncGroupInfo? = onIoLocked { createNewGroupWork(name, passwordInput, context, legacy, excluded) }

    suspend fun startConfiguredGroup(context: Context): Boolean {
        // Passes null to connect when no password is saved.
        val password = withContext(Dispatchers.IO) { SyncSecretStore(context).load() }
        return connect(context, password)
    }

    suspend fun connect(context: Context, passwordInput: String?): Boolean = onIoLocked { ConnectVerifyLambda(context, passwordInput)() }

    suspend fun pause(context: Context) {
        onIoLocked { pauseWork(context) }
    }

    suspend fun sync(context: Context): Boolean = onIoLocked { syncWork(context) }

    /**
     * Takes no mutex itself. allowReview and allowHistory only widen what mayApply accepts.
     */
    internal suspend fun perform(context: Context, allowReview: Boolean = false, allowHistory: Boolean = false): Boolean {
        // Running status is set before any check, so the UI shows progress even when the run fails
        // at once.
        mutableStatus.value = status.value.copy(
            running = true,
            message = "Синхронизация…",
            progress = SyncProgress(SyncStage.Account)
        )
        val ui = AndroidSyncData(context)
        try {
            // Recovery is tried once. If storage is still blocked, the reason is thrown and the
            // run takes the catch path.
            if (BackupDataCoordinator.storageBlockedReason != null) {
                recover(context)
                if (BackupDataCoordinator.storageBlockedReason != null) {
                    throw IllegalStateException(BackupDataCoordinator.storageBlockedReason.orEmpty())
                }
            }
            val oauth = YandexOAuthTokenStore(context).load()?.value
                ?: throw IllegalStateException("Сначала войдите через Яндекс ID.")
            val passwordKey = protectionKey(context)
            val group = SyncGroupLocal.activeId(context)
            val groupRemote = remote(context, oauth, group)
            val localGroup = store(context, group).read()
            // A remote profile is created only when the local group has a name and the remote has
            // none. createdAt falls back to now, and a null rootFolder counts as false.
            if (localGroup.groupName != null && groupRemote.profile(group) == null) {
                groupRemote.putProfile(
                    SyncGroupProfile(
                        id = group,
                        name = localGroup.groupName,
                        protected = localGroup.passwordProtected,
                        createdAt = localGroup.groupCreatedAt ?: System.currentTimeMillis(),
                        rootFolder = localGroup.rootFolder == true
                    )
                )
            }
            val result = SyncRunner(
                store = store(context),
                data = ui,
                remote = groupRemote,
                password = passwordKey,
                group = group,
                onProgress = { progress -> mutableStatus.value = status.value.copy(running = true, progress = progress) },
                mayApply = {
                    // Применять можно, только если нет редакторов, кроме допущенного режима (A/B или История).
                    editingGuards.isEmpty() || (allowReview && editingGuards.all { it == "review" }) ||
                        (allowHistory && editingGuards.all { it == "history" })
                }
            ).run()
            ui.refreshNotifications()
            // A successful run resets the failure counter to 0 before the state is persisted.
            val saved = result.copy(consecutiveFailures = 0)
            BackupDataCoordinator.exclusive { persistState(context, saved) }
            // The success text is used only when the replica document has no conflicts; otherwise
            // the user is asked to choose.
            update(saved, "Данные синхронизированы".takeIf { SyncDocumentEngine.conflicts(result.replica.document).isEmpty() } ?: "Нужно выбрать актуальную информацию")
            return true
        } catch (e: Exception) {
            // handleError rethrows cancellation, so a cancelled run leaves before the failure
            // counter is touched.
            handleError(e)
            // runCatching swallows any failure while saving the counter, so perform still returns
            // false. A deferred apply keeps the count unchanged, while other errors advance it
            // through SyncHealth.nextFailures.
            runCatching {
                BackupDataCoordinator.exclusive {
                    val localStore = store(context)
                    val state = localStore.read()
                    val failures = if (e is SyncApplyDeferredException) state.consecutiveFailures
                        else SyncHealth.nextFailures(state.consecutiveFailures, false)
                    val saved = state.copy(consecutiveFailures = failures)
                    localStore.write(saved)
                    update(saved, status.value.message)
                }
            }
            return false
        } finally {
            // finally runs on every exit, so applied data is counted even when a later step
            // failed.
            if (ui.didApply) mutableApplied.value += 1
            mutableStatus.value = status.value.copy(
                running = false,
                storageBlocked = BackupDataCoordinator.storageBlockedReason != null,
                progress = null
            )
        }
    }

    internal fun handleError(error: Exception) {
        // kotlinx coroutine cancellation is this same exception type on the JVM, so cancellation
        // is never turned into a status message.
        if (error is CancellationException) throw error
        // Serialization errors get a fixed message, and other non-network errors show their own
        // text cut to 240 characters. Timeouts and unknown hosts get the no-connection text, while
        // any other error with a null message gets the generic one.
        val message = error.takeIf { it is SerializationException }
            ?.let { "Не удалось проверить структуру облачной копии. Обновите приложение; локальные данные сохранены." }
            ?: error.takeUnless {
                it is SocketTimeoutException || it is UnknownHostException
            }?.message?.take(240)
            ?: if (error is SocketTimeoutException || error is UnknownHostException) "Нет связи с Яндекс Диском. Локальные изменения сохранены."
            else "Не удалось завершить синхронизацию. Локальные изменения сохранены."
        mutableStatus.value = status.value.copy(
            running = false,
            message = message,
            storageBlocked = BackupDataCoordinator.storageBlockedReason != null,
            progress = null
        )
    }

    internal fun update(result: SyncLocalState, message: String?) {
        // The whole status is replaced, so running becomes false and progress returns to its
        // default. A null message keeps the previous one.
        mutableStatus.value = CloudSyncStatus(
            enabled = result.enabled,
            running = false,
            message = message ?: status.value.message,
            lastSuccess = result.lastSuccess,
            conflicts = SyncConflictPresentation.conflicts(result.replica)
                .filter { SyncSections.included(it.key, result.excludedSections) },
            storageBlocked = BackupDataCoordinator.storageBlockedReason != null,
            consecutiveFailures = result.consecutiveFailures,
            excludedSections = result.excludedSections
        )
    }
}
