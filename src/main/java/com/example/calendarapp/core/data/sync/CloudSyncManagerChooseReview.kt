/*
 * Records a chosen variant for one conflict under the review mutex, saving the draft before
 * publishing it.
 */
package com.example.calendarapp.core.data.sync

import android.content.Context
import kotlinx.coroutines.sync.withLock

internal suspend fun chooseReviewWork(
    conflict: CloudSyncConflict,
    variant: CloudSyncVariant,
    context: Context
) = CloudSyncManager.reviewMutex.withLock {
    // Fails if no review has been begun.
    val value = requireNotNull(CloudSyncManager.mutableReview.value)
    val next = value.choose(conflict, variant)
    SyncReviewStore(CloudSyncManager.store(context).directory).write(next)
    CloudSyncManager.mutableReview.value = next
}
