/*
 * Restores the chosen sync sections from a remote packet by merging their history into the
 * captured local state and validating the resulting document. It then saves a local backup and
 * applies the merged state only after that backup succeeds, publishing the result through
 * CloudSyncManager.
 */
package com.example.calendarapp.core.data.sync

import android.content.Context

import com.example.calendarapp.core.data.backup.AutoBackupManager
import com.example.calendarapp.core.data.backup.BackupExportResult
import com.example.calendarapp.core.data.backup.FullBackupOptions


internal suspend fun restoreArchiveContents(
    context: Context,
    data: AndroidSyncData,
    packet: SyncPacket,
    sections: Set<SyncSection>,
    password: String?,
    onApplied: () -> Unit
) {
    val store = CloudSyncManager.store(context)
    val transaction = SyncTransaction(store, data)
    // Captures the local state before anything changes.
    val state = transaction.capture()
    val historyRestored = state.copy(
        replica = SyncHistoryRestore.restore(
            local = state.replica,
            remote = packet.document,
            sections = sections
        )
    )
    val desired = historyRestored.replica.document
    val presence = data.capture()
    // Excluded sections are passed so the target leaves them out of the restore.
    val finalDocument = SyncSections.target(desired, presence, state.excludedSections)
    // Validation runs before the backup, so a rejected document throws without writing or applying
    // anything.
    data.validate(finalDocument)

    val safetyBackup = AutoBackupManager.createManualBackup(
        context = context,
        archiveName = "CalendarApp_before_restore_${System.currentTimeMillis()}.calendarbackup",
        options = FullBackupOptions(),
        password = password
    )
    // On failure check throws IllegalStateException, cancelling the restore before any state is
    // applied.
    check(safetyBackup is BackupExportResult.Success) {
        "Не удалось сохранить страховочную локальную копию. Восстановление отменено."
    }

    CloudSyncManager.update(
        transaction.apply(historyRestored),
        "Выбранные разделы восстановлены"
    )
    // Called only after the update succeeds; any earlier throw skips it.
    onApplied()
}
