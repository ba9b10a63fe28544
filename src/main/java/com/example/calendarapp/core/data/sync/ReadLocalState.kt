package com.example.calendarapp.core.data.sync

/**
 * Reads through the given store rather than store(context), so callers choose the source.
 */
suspend fun CloudSyncManager.readLocalState(localStore: SyncLocalStore): SyncLocalState {
    return localStore.read()
}
