/*
 * Applies the pending review draft: it checks the draft's choices, syncs first when sync is
 * enabled, then runs the finish job inside the backup coordinator's exclusive section. If the job
 * reports that data changed meanwhile, the user is asked to recheck and the method stops.
 * Otherwise notifications and restored state are refreshed, and one more sync runs when sync is
 * enabled.
 */
package com.example.calendarapp.core.data.sync

import android.content.Context
import com.example.calendarapp.core.data.backup.BackupDataCoordinator
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.sync.withLock

internal suspend fun CloudSyncManager.finishReviewWork(context: Context): Boolean {
    return try {
        val draft = reviewMutex.withLock {
            // A missing draft throws here, which ends in handleError and a false result.
            requireNotNull(mutableReview.value)
        }.also { it.validateChoices() }
        if (store(context).read().enabled) {
            val prepared = perform(context, allowReview = true)
            if (!prepared) return false
        }
        refreshRestored(context)
        var dataChanged = false
        val dataGate = AndroidSyncData(context)
        BackupDataCoordinator.exclusive {
            val changed = Ref.BooleanRef()
            FinishReviewJob(context, dataGate, draft, changed).execute()
            dataChanged = changed.element
        }
        if (dataChanged) {
            mutableStatus.value = status.value.copy(
                message = "Данные изменились. Проверьте строки без обводки."
            )
            return false
        }
        dataGate.refreshNotifications()
        refreshRestored(context)
        if (!status.value.enabled) return true
        perform(context, allowReview = true)
        true
    } catch (e: Exception) {
        handleError(e)
        false
    }
}
