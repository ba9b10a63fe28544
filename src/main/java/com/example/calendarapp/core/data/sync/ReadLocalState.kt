/*
 * Reads the stored local sync state through the given store.
 */
package com.example.calendarapp.core.data.sync

internal suspend fun CloudSyncManager.existingState(localStore: SyncLocalStore): SyncLocalState {
    return localStore.read()
}
