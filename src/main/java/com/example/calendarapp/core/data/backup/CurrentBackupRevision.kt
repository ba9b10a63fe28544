/*
 * Folds the backup revisions of six data stores into one Long, starting from zero and reading each
 * store in list order.
 */
package com.example.calendarapp.core.data.backup

import android.content.Context
import com.example.calendarapp.core.data.appSettingsDataStore
import com.example.calendarapp.core.data.calendarDefinitionDataStore
import com.example.calendarapp.core.data.calendarDynamicDataStore
import com.example.calendarapp.core.data.schedulesDataStore
import com.example.calendarapp.core.data.tasksDataStore
import com.example.calendarapp.core.events.holidaySettingsDataStore

/** Sum of the backup revisions of every data store that goes into a backup. */
internal suspend fun Context.currentBackupRevision(): Long {
    // Math.addExact throws ArithmeticException on Long overflow instead of wrapping, so an
    // oversized total fails rather than coming out small or negative; for example, Long.MAX_VALUE
    // plus 1 throws.
    return listOf(
        calendarDefinitionDataStore,
        calendarDynamicDataStore,
        tasksDataStore,
        schedulesDataStore,
        appSettingsDataStore,
        holidaySettingsDataStore,
    ).fold(0L) { total, dataStore ->
        Math.addExact(total, dataStore.backupRevision())
    }
}
