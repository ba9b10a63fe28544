package com.example.calendarapp.core.data.sync

import android.content.Context

import kotlinx.coroutines.flow.FlowCollector

/**
 * Ignores the emitted Long and starts a CloudSyncManager sync, but only while sync status reports
 * enabled.
 */
internal class CloudSyncStartCollector(private val app: Context) : FlowCollector<Long> { override suspend fun emit(value: Long) { if (CloudSyncManager.status.value.enabled) CloudSyncManager.sync(app) } }
