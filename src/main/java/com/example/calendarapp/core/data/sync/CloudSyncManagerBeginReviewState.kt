/*
 * Reads the local sync state from the store resolved for context alone.
 */
package com.example.calendarapp.core.data.sync

import android.content.Context

internal suspend fun beginReviewState(context: Context): SyncLocalState =
    CloudSyncManager.store(context).read()
