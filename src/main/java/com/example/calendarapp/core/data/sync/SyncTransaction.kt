/*
 * Writes a sync replica into app data so that an interrupted write can be finished later. The
 * write target is persisted as pendingApply before any data changes. recover then applies it,
 * captures the result and clears the flag. capture first finishes any pending write, then folds
 * current app data into the replica. apply skips the write when the hash or the data already
 * matches.
 */
package com.example.calendarapp.core.data.sync

import com.example.calendarapp.core.data.backup.BackupDataCoordinator

internal class SyncTransaction(
    private val store: SyncLocalStore,
    private val data: SyncLocalData
) {
    suspend fun recover(): SyncLocalState {
        var state = store.read()
        // With nothing pending, the stored state is returned without touching app data.
        val target = state.pendingApply ?: return state
        try {
            data.validate(target)
            data.apply(target)
            val materialized = data.capture()
            state = state.copy(
                replica = state.replica.copy(materialized = materialized),
                appliedHash = SyncLocalStore.documentHash(state.replica.document),
                pendingApply = null,
                pendingSectionRefresh = false
            )
            store.write(state)
            return state
        } catch (e: Exception) {
            // pendingApply stays in the store, so the next recover retries the same target; the
            // error is rethrown after the blocking reason is set.
            BackupDataCoordinator.storageBlockedReason = (
                "Не удалось завершить запись синхронизации. Повторите восстановление записи."
            )
            throw e
        }
    }

    suspend fun capture(): SyncLocalState {
        var state = recover()
        val current = data.capture()
        // For these keys the materialized value is reset to what the document shows, or removed if
        // it shows nothing, before sections are captured.
        val forced = data.forcedReconcileKeys(state.replica, current)
        forced.forEach(SyncKeys::validate)
        val beforeMaterialized = SyncDocumentEngine.visible(state.replica.document)
        val mergedMaterialized = state.replica.materialized.toMutableMap()
        forced.forEach { key ->
            val value = beforeMaterialized[key]
            if (value != null) {
                mergedMaterialized[key] = value
            } else {
                mergedMaterialized.remove(key)
            }
        }
        val capturedReplica = SyncSections.capture(
            replica = state.replica.copy(
                materialized = mergedMaterialized
            ),
            current = current,
            excluded = state.excludedSections
        )
        state = state.copy(
            replica = capturedReplica,
            appliedHash = if (state.pendingSectionRefresh) {
                // A null hash can never equal a document hash, so the next apply cannot take the
                // early exit.
                null
            } else {
                SyncLocalStore.documentHash(capturedReplica.document)
            }
        )
        store.write(state)
        return state
    }

    suspend fun apply(state: SyncLocalState): SyncLocalState {
        val remoteHash = SyncLocalStore.documentHash(state.replica.document)
        // Matching hashes mean this document was already applied, so only the state is saved.
        if (state.appliedHash == remoteHash) {
            store.write(state)
            return state
        }
        val current = data.capture()
        val target = SyncSections.target(
            document = state.replica.document,
            current = current,
            excluded = state.excludedSections
        )
        data.validate(target)
        // App data already matches the target, so no backup or pending step is needed.
        if (current == target) {
            val materialized = current
            val applied = state.copy(
                replica = state.replica.copy(materialized = materialized),
                appliedHash = remoteHash,
                pendingSectionRefresh = false
            )
            store.write(applied)
            return applied
        }
        // The backup is taken from the stored state, not from the incoming one.
        val backup = store.read()
        store.backupBeforeApply(
            state = backup,
            current = current
        )
        val pending = state.copy(
            pendingApply = target
        )
        store.write(pending)
        return recover()
    }
}
