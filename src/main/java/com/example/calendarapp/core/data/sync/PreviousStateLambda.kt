/*
 * Wraps a read of the stored sync state as a suspend callback that returns it.
 */
package com.example.calendarapp.core.data.sync

import android.content.Context

internal class PreviousStateLambda(
    private val context: Context
) : suspend () -> SyncLocalState {
    override suspend fun invoke(): SyncLocalState =
        CloudSyncManager.store(context).read()
}
