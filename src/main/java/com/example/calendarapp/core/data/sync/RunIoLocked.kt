/*
 * Runs a suspending block while holding the manager's mutex and returns the block's result. A
 * kotlinx Mutex is not reentrant, so a call nested inside the block suspends forever.
 */
package com.example.calendarapp.core.data.sync

import kotlinx.coroutines.sync.withLock

internal suspend fun <T> CloudSyncManager.runIoLocked(block: suspend () -> T): T = mutex.withLock { block() }
