/*
 * Holds one immutable snapshot of cloud sync state; the defaults describe sync switched off, idle,
 * with no failures or conflicts.
 */
package com.example.calendarapp.core.data.sync

data class CloudSyncStatus(
    val enabled: Boolean = false,
    val running: Boolean = false,
    val message: String = "Синхронизация выключена",
    val lastSuccess: Long? = null,
    val conflicts: List<CloudSyncConflict> = emptyList(),
    val storageBlocked: Boolean = false,
    val consecutiveFailures: Int = 0,
    val excludedSections: Set<SyncSection> = emptySet(),
    val progress: SyncProgress? = null,
) {
    /**
     * Recomputed by SyncHealth on every read, so a copy() never carries a stale indicator; only
     * whether conflicts exist counts, not how many.
     */
    val indicator: SyncIndicatorState
        get() = SyncHealth.indicator(enabled, running, consecutiveFailures, lastSuccess, conflicts.isNotEmpty())
}
