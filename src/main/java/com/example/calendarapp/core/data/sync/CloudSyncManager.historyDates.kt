/*
 * Lists remote history archive dates, newest first, keeping only dates whose archive actually
 * loads. It refuses when the locally stored sync account differs from the remote account.
 */
package com.example.calendarapp.core.data.sync

import android.content.Context
import java.time.LocalDate

internal suspend fun CloudSyncManager.historyDatesWork(
    context: Context
): List<LocalDate> {
    val active = historyRemote(context)
    val account = active.account()
    if (store(context).read().account != account) {
        error("Сначала настройте синхронизацию с этим аккаунтом.")
    }
    return active.archiveDates()
        .sortedDescending()
        .filter { active.getArchive(it) != null }
}
