/*
 * Exposes the device's synced data as a flat string map that sync can capture, validate and apply;
 * by default forcedReconcileKeys returns an empty set.
 */
package com.example.calendarapp.core.data.sync

interface SyncLocalData {
    suspend fun capture(): Map<String, String>
    suspend fun validate(values: Map<String, String>)
    suspend fun apply(values: Map<String, String>)
    suspend fun forcedReconcileKeys(
        replica: SyncReplica,
        current: Map<String, String>
    ): Set<String> = emptySet()
}
