/*
 * Switches the active sync group to `group` for `account`. All checks run before any write, so a
 * failed check leaves both stores unchanged: neither group may have a pending apply or be bound to
 * another account. After that the previous group is disabled, the target's password secret is
 * saved or cleared, its state is written, the group is selected and the review draft is dropped.
 */
package com.example.calendarapp.core.data.sync

import android.content.Context
import com.example.calendarapp.core.data.backup.BackupDataCoordinator
import kotlinx.coroutines.sync.withLock

internal suspend fun activateGroupWork(
    context: Context,
    account: String,
    group: String,
    password: String?,
    excludedSections: Set<SyncSection>?,
    groupName: String?,
    groupCreatedAt: Long?,
    rootFolder: Boolean?
) {
    BackupDataCoordinator.storageBlockedReason?.let(::error)
    val previous = SyncGroupLocal.activeId(context)
    val previousStore = CloudSyncManager.store(context, previous)
    val previousState = previousStore.read()
    check(previousState.pendingApply == null) {
        "Сначала завершите обновление данных текущей синхронизации."
    }
    check(previousState.account == null || previousState.account == account) {
        "На телефоне привязан другой аккаунт. Войдите в прежний аккаунт Яндекса."
    }
    val targetStore = CloudSyncManager.store(context, group)
    val targetState = targetStore.read()
    check(
        targetState.pendingApply == null &&
            (targetState.account == null || targetState.account == account)
    ) {
        "Не удалось безопасно переключить синхронизацию."
    }
    // A target group with no synced data yet may switch its protection mode freely.
    val targetIsEmpty =
        targetState.received.isEmpty() &&
            targetState.heads.isEmpty() &&
            targetState.pendingUpload == null &&
            targetState.publishedHash == null
    // Protection may change only if the target has no account yet or holds no synced data; e.g. a
    // bound, non-empty protected group rejects a null password.
    check(
        targetState.account == null ||
            targetIsEmpty ||
            targetState.passwordProtected == (password != null)
    ) {
        "Режим защиты этой синхронизации изменился. Создайте новую отдельную синхронизацию."
    }
    if (previous != group && previousState.enabled) {
        previousStore.write(previousState.copy(enabled = false))
    }
    if (password != null) {
        SyncSecretStore(context, group).save(password)
    } else {
        SyncSecretStore(context, group).clear()
    }
    val effectiveProtected = password != null
    val updatedTarget =
        targetState.copy(
            account = account,
            enabled = previous == group && targetState.enabled,
            passwordProtected = effectiveProtected,
            excludedSections = excludedSections ?: targetState.excludedSections,
            groupName = groupName ?: targetState.groupName,
            groupCreatedAt = groupCreatedAt ?: targetState.groupCreatedAt,
            rootFolder = rootFolder ?: targetState.rootFolder
        )
    targetStore.write(updatedTarget)
    SyncGroupLocal.select(context, group)
    // Clears the review under its mutex so no draft from before the switch stays published.
    CloudSyncManager.reviewMutex.withLock { CloudSyncManager.mutableReview.value = null }
    CloudSyncManager.update(updatedTarget, "Выбрана синхронизация $group")
}
