/*
 * Restores the chosen sections from one dated cloud history archive onto this phone, then syncs
 * again. Before any change it checks the sections against exclusions, checks that account and
 * group match the preview, and checks the downloaded bytes against the preview hash before
 * decoding them. Sync is enabled if it is off, and a sync pass must succeed before the archive is
 * applied. The result is true once data is restored, even when the final upload fails.
 */
package com.example.calendarapp.core.data.sync

import android.content.Context
import com.example.calendarapp.core.data.backup.BackupDataCoordinator

internal suspend fun CloudSyncManager.restoreHistoryWork(
    context: Context,
    sections: Set<SyncSection>,
    preview: SyncHistoryPreview
): Boolean {
    // Set by the restore callback, so the catch block knows local data already changed and returns
    // true.
    var disabledDuringRestore = false
    return try {
        val currentState = store(context).read()
        check(
            sections.isNotEmpty() &&
                !sections.any { it in currentState.excludedSections }
        ) { "Выберите разделы, включённые в синхронизацию." }
        val remote = historyRemote(context)
        val currentAccount = remote.account()
        val currentGroup = SyncGroupLocal.activeId(context)
        check(
            currentState.account == currentAccount &&
                preview.packet.account == currentAccount &&
                preview.group == currentGroup
        ) { "Выбрана другая синхронизация. Откройте историю заново." }
        val bytes = checkNotNull(remote.getArchive(preview.date)) {
            "Дневная копия уже удалена. Обновите список."
        }
        // Rejects an archive whose bytes differ from the ones the preview was built from.
        check(SyncLocalStore.sha256(bytes) == preview.hash) {
            "Копия изменилась. Откройте её заново."
        }
        val key = protectionKey(context)
        val downloaded = SyncWire.decodeArchive(
            bytes,
            key,
            currentAccount,
            currentGroup
        )

        if (!currentState.enabled) {
            BackupDataCoordinator.exclusive {
                enableSyncForRestore(context, currentAccount)
            }
        }

        // If this sync pass fails, the method returns false before the archive is applied.
        if (!perform(context, allowHistory = true)) {
            return false
        }

        val localData = AndroidSyncData(context)
        BackupDataCoordinator.exclusive {
            restoreArchiveContents(
                context,
                localData,
                downloaded,
                sections,
                key
            ) { disabledDuringRestore = true }
        }
        mutableApplied.value += 1
        localData.refreshNotifications()

        if (perform(context, allowHistory = true)) {
            mutableStatus.value = status.value.copy(
                message = "Выбранные разделы восстановлены и синхронизированы"
            )
            true
        } else {
            // The restore is kept, and the earlier status message is appended so the sync error
            // stays visible.
            mutableStatus.value = status.value.copy(
                message = "Данные восстановлены на этом телефоне. " +
                    "Отправка в облако будет повторена. " +
                    status.value.message
            )
            true
        }
    } catch (error: Exception) {
        handleError(error)
        if (disabledDuringRestore) {
            mutableStatus.value = status.value.copy(
                message = "Данные уже восстановлены на этом телефоне. " +
                    status.value.message
            )
        }
        // True only if the callback fired before the error.
        disabledDuringRestore
    }
}
