/*
 * Saves whether one sync section is included and flags the state so the section's data is applied
 * again. When disabling, the exclusion is written before SyncTransaction captures state. Then the
 * excluded set is updated and locally materialized entries may be dropped. Finally the state is
 * written and published through CloudSyncManager.update.
 */
package com.example.calendarapp.core.data.sync

import android.content.Context

internal suspend fun applySectionChange(context: Context, enabled: Boolean, section: SyncSection, useCloud: Boolean) {
    val store = CloudSyncManager.store(context)
    var state = store.read()
    if (!enabled) store.write(state.copy(excludedSections = state.excludedSections + section))
    val transaction = SyncTransaction(store, AndroidSyncData(context))
    state = transaction.capture()
    val wasExcluded = section in state.excludedSections
    val excluded = if (enabled) state.excludedSections - section else state.excludedSections + section
    if (enabled && wasExcluded) {
        // Drop locally materialized entries of the section unless the cloud copy still holds records for it
        val cloudHasSection = useCloud && state.replica.document.records.keys.any { SyncSections.section(it) == section }
        if (!cloudHasSection) state = state.copy(replica = state.replica.copy(materialized = state.replica.materialized.filterKeys { SyncSections.section(it) != section }))
    }
    // An earlier pending refresh stays set. Re-enabling a section that was excluded also sets it
    // and clears appliedHash, so the next apply is not skipped.
    val needsApply = (enabled && wasExcluded) || state.pendingSectionRefresh
    state = state.copy(appliedHash = if (enabled && wasExcluded) null else state.appliedHash, excludedSections = excluded, pendingSectionRefresh = needsApply)
    store.write(state)
    CloudSyncManager.update(state, "Состав синхронизации сохранён")
}
