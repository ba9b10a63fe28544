/*
 * Collects data change events and starts a sync once they have been quiet for 15 seconds.
 */
package com.example.calendarapp.core.data.sync

import android.content.Context

import com.example.calendarapp.core.data.backup.BackupDataCoordinator

import kotlinx.coroutines.flow.debounce

/**
 * With debounce, a burst of changes becomes one emission, 15 000 ms after the last change, and
 * collect suspends for as long as the flow runs.
 */
internal suspend fun startDebouncedSync(app: Context) { BackupDataCoordinator.changeEvents.debounce(15_000L).collect(CloudSyncStartCollector(app)) }
