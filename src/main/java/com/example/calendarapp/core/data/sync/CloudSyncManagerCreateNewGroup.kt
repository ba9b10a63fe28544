/*
 * Creates a new sync group for the signed-in Yandex account and switches this device to it,
 * returning its info, or null after any exception is passed to CloudSyncManager.handleError. The
 * empty first packet is staged locally before upload, so a retry with the same name, password mode
 * and account reuses the staged group and packet id instead of reserving another group. The upload
 * is confirmed by reading the packet back before the group is activated and the staging is
 * cleared.
 */
package com.example.calendarapp.core.data.sync

import android.content.Context
import com.example.calendarapp.core.auth.YandexOAuthTokenStore
import com.example.calendarapp.core.data.backup.BackupDataCoordinator
import java.util.UUID

internal suspend fun createNewGroupWork(name: String, password: String?, context: Context, useLegacySlot: Boolean, excludedSections: Set<SyncSection>): SyncGroupInfo? = try {
        val safeName = name.trim(); require(safeName.isNotEmpty() && safeName.length <= 60 && safeName.none { it == '\n' || it == '\r' }) { "Введите название синхронизации до 60 символов." }
        require(password == null || password.length >= 8 && password.isNotBlank()) { "Введите пароль минимум из 8 символов." }
        val account = checkNotNull(YandexOAuthTokenStore(context).load()?.value) { "Сначала войдите через Яндекс ID." }
        val accountRemote = CloudSyncManager.remote(context, account)
        val accountId = accountRemote.account()
        val previous = BackupDataCoordinator.exclusive { CloudSyncManager.store(context).read() }
        check(previous.pendingApply == null && BackupDataCoordinator.storageBlockedReason == null) { "Сначала завершите обновление данных текущей синхронизации." }
        check(previous.account == null || previous.account == accountId) { "На телефоне привязан другой аккаунт. Войдите в прежний аккаунт Яндекса." }
        var pending = SyncGroupLocal.pendingCreation(context)
        // If the staged group is already active for this account, an earlier run finished
        // activation, so the leftover staging is dropped and a new group is created.
        if (pending != null && SyncGroupLocal.activeId(context) == pending.group && CloudSyncManager.store(context).read().account == accountId) { SyncGroupLocal.clearPendingCreation(context); pending = null }
        // A staged creation is reused only when its name and password mode match and its bytes
        // still decode with this password, account and group.
        if (pending != null && (pending.name != safeName || pending.passwordProtected != (password != null) || runCatching { SyncWire.decode(pending.bytes, password, pending.packetId, accountId, pending.group) }.isFailure)) { SyncGroupLocal.clearPendingCreation(context); pending = null }
        if (pending == null) {
            // The legacy "S1" slot is used only when the account has no groups yet and that slot has no profile.
            val groupId = if (useLegacySlot && accountRemote.listGroups().isEmpty() && accountRemote.profile("S1") == null) "S1" else accountRemote.reserveNextGroup()
            val packetId = UUID.randomUUID().toString()
            val created = SyncPacket(account = accountId, parents = emptySet(), device = previous.replica.device, createdAt = System.currentTimeMillis(), id = packetId, document = SyncDocument(), group = groupId)
            val bytes = SyncWire.encode(created, password); SyncGroupLocal.stageCreation(context, groupId, packetId, bytes, safeName, password != null); pending = PendingGroupCreation(groupId, packetId, bytes, safeName, password != null)
        }
        val pendingCreation = pending!!; val groupId = pendingCreation.group; val packetId = pendingCreation.packetId; val bytes = pendingCreation.bytes
        val created = SyncWire.decode(bytes, password, packetId, accountId, groupId); val actualRemote = CloudSyncManager.remote(context, account, groupId)
        val profile = SyncGroupProfile(groupId, safeName, password != null, created.createdAt, true)
        // The profile is written before the packet, and a retry rewrites both under the same ids.
        actualRemote.putProfile(profile); actualRemote.put(packetId, bytes)
        // A packet that cannot be read back is treated as a 404 error.
        val confirmedBytes = actualRemote.get(packetId) ?: throw SyncHttpException(404)
        // Any exception before activation leaves the staging in place, so the next attempt resends
        // the same bytes.
        check(SyncLocalStore.sha256(confirmedBytes) == SyncLocalStore.sha256(bytes)) { "Новая синхронизация ещё не подтверждена. Повторите попытку." }
        SyncWire.decode(confirmedBytes, password, packetId, accountId, groupId)
        // Staging is cleared only after activation returns without throwing.
        CloudSyncManager.activateGroup(context, groupId, accountId, password, excludedSections, safeName, profile.createdAt, true); SyncGroupLocal.clearPendingCreation(context)
        SyncGroupInfo(groupId, profile.createdAt, System.currentTimeMillis(), name = safeName, passwordProtected = password != null, rootFolder = true)
    } catch (e: Exception) { CloudSyncManager.handleError(e); null }
