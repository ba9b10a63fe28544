/*
 * Rebuilds the restored-conflict list from variants archived in the sync store directory, marking
 * each conflict as coming from a backup.
 */
package com.example.calendarapp.core.data.sync

import android.content.Context

internal suspend fun CloudSyncManager.refreshRestoredWork(context: Context) {
    mutableRestored.value = SyncArchivedVariants(store(context).directory).read().map { (type, items) ->
        val diffs = SyncConflictPresentation.differences(type, items)
        // A null item is a deleted variant, so its id hashes a fixed placeholder; variant labels
        // count from 1 and take the difference at the same index.
        CloudSyncConflict(
            type,
            "Из резервной копии: ${SyncConflictPresentation.title(type)}",
            items.mapIndexed { index, json ->
                CloudSyncVariant(
                    SyncLocalStore.sha256((json ?: "<deleted>").toByteArray()),
                    json,
                    "Вариант ${index + 1}",
                    diffs[index]
                )
            }, fromArchive = true
        )
    }
}
