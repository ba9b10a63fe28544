/*
 * Loads one day's cloud archive for preview after checking that the remote account matches the
 * stored one, returning the raw blob's hash and decoded contents.
 */
package com.example.calendarapp.core.data.sync

import android.content.Context
import java.time.LocalDate

internal suspend fun CloudSyncManager.previewHistoryWork(context: Context, date: LocalDate): SyncHistoryPreview {
    val remote = historyRemote(context)
    val account = remote.account()
    if (store(context).read().account != account) error("Облачная история принадлежит другому аккаунту.")
    val localKey = protectionKey(context)
    // A missing archive for that date aborts the preview.
    val blob = remote.getArchive(date) ?: error("Дневная копия ещё не создана или уже удалена.")
    val localGroupId = SyncGroupLocal.activeId(context)
    // Decoding needs the local protection key, the account and the active group id, which the
    // preview also carries.
    return SyncHistoryPreview(
        date,
        SyncLocalStore.sha256(blob),
        SyncWire.decodeArchive(blob, localKey, account, localGroupId),
        localGroupId
    )
}
