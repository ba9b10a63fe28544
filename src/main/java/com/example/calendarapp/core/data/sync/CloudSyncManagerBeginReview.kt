/*
 * Builds the conflict review for the active group. It refreshes restored data and reads the state
 * under the backup coordinator's exclusive access. Under the review mutex, it refreshes the saved
 * draft with the new conflicts or starts one, and saves it before publishing.
 */
package com.example.calendarapp.core.data.sync

import android.content.Context
import com.example.calendarapp.core.data.backup.BackupDataCoordinator
import kotlinx.coroutines.sync.withLock

internal suspend fun beginReviewWork(context: Context) {
    CloudSyncManager.refreshRestored(context)
    val state = BackupDataCoordinator.exclusive { beginReviewState(context) }
    val conflicts = CloudSyncManager.reviewConflicts(state)
    CloudSyncManager.reviewMutex.withLock {
        val store = SyncReviewStore(CloudSyncManager.store(context).directory)
        val restored = CloudSyncManager.mutableReview
        val value = store.read()?.refresh(conflicts) ?: SyncReviewDraft(conflicts)
        store.write(value)
        restored.value = value
    }
}
