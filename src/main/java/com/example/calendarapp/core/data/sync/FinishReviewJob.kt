/*
 * Applies the user's chosen variants from a drafted sync review to the currently captured replica.
 * The draft's conflicts are first compared with fresh ones. If they differ, a refreshed draft is
 * stored and the `changed` flag is set instead. Otherwise each conflict is resolved in turn, the
 * transaction is applied, restored archive entries are removed, and the stored review is cleared
 * under `reviewMutex`.
 */
package com.example.calendarapp.core.data.sync

import android.content.Context
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.sync.withLock

internal class FinishReviewJob(
    private val context: Context,
    private val data: AndroidSyncData,
    private val original: SyncReviewDraft,
    private val changed: Ref.BooleanRef,
) {
    suspend fun execute() {
        val store = CloudSyncManager.store(context)
        val transaction = SyncTransaction(store, data)
        var current = transaction.capture()
        val currentConflicts = CloudSyncManager.reviewConflicts(current)
        // Every drafted conflict must still exist with identical operation ids. For example,
        // drafted ids [1,2] against current [1,2,3] make this false.
        val knownTargets = original.conflicts.all { expected ->
            currentConflicts.any {
                it.reviewKey == expected.reviewKey && it.operationIds == expected.operationIds
            }
        }
        // A current conflict whose review key the draft lacks also forces a refresh.
        val staleTargets = currentConflicts.any { current ->
            original.conflicts.none { it.reviewKey == current.reviewKey }
        }
        // The conflicts changed since the review was drafted: store a refreshed draft instead of applying.
        if (!knownTargets || staleTargets) {
            val refreshed = original.refresh(currentConflicts)
            CloudSyncManager.reviewMutex.withLock {
                SyncReviewStore(store.directory).write(refreshed)
                CloudSyncManager.mutableReview.value = refreshed
            }
            changed.element = true
            return
        }
        val archived = SyncArchivedVariants(store.directory)
        // Sorting on `parent != null` puts parentless keys first, since false sorts before true,
        // so a restored parent is in `next` before its children's check runs.
        original.conflicts.sortedWith(compareBy { SyncKeys.parent(it.key) != null }).forEach { conflict ->
            val value = conflict.variants
                .single { it.id == original.choices[conflict.reviewKey] }
                .value
            val document = if (conflict.fromArchive) {
                val next = SyncDocumentEngine.visible(current.replica.document).toMutableMap()
                val parentKey = SyncKeys.parent(conflict.key)
                check(parentKey == null || parentKey in next) {
                    "Сначала восстановите календарь или список задач."
                }
                // A null choice deletes the key along with its direct children.
                if (value == null) {
                    next.remove(conflict.key)
                    next.keys
                        .filter { key -> SyncKeys.parent(key) == conflict.key }
                        .forEach(next::remove)
                } else {
                    next[conflict.key] = value
                }
                SyncDocumentEngine.reconcile(current.replica, next, touchParents = false)
            } else {
                SyncDocumentEngine.resolve(
                    replica = current.replica,
                    key = conflict.key,
                    expectedIds = conflict.operationIds,
                    value = value,
                )
            }
            // Each resolution builds on the replica left by the previous one.
            current = current.copy(replica = document)
        }
        val applied = transaction.apply(current)
        CloudSyncManager.update(applied, "Выбор сохранён")
        // Archived copies are dropped only after the transaction has applied.
        original.conflicts.filter { it.fromArchive }
            .forEach { archived.remove(it.key) }
        CloudSyncManager.reviewMutex.withLock {
            SyncReviewStore(store.directory).clear()
            CloudSyncManager.mutableReview.value = null
        }
        // The counter increment tells observers that a review was applied.
        CloudSyncManager.mutableApplied.value += 1
    }
}
