/*
 * Runs Preferences DataStore edits inside BackupDataCoordinator's exclusive section, refuses them
 * while storage is blocked, and raises a stored revision counter only when an edit really changes
 * data. backupRevision reads that counter, giving 0 when none is stored.
 */
@file:JvmName("BackupDataCoordinatorKt")

package com.example.calendarapp.core.data.backup

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import kotlinx.coroutines.flow.first

val backupRevisionKey = longPreferencesKey("local_backup_revision_v1")

suspend fun DataStore<Preferences>.editForBackup(
    transform: suspend (MutablePreferences) -> Unit
): Preferences =
    BackupDataCoordinator.exclusive {
        check(BackupDataCoordinator.storageBlockedReason == null) {
            BackupDataCoordinator.storageBlockedReason.orEmpty()
        }
        var changed = false
        edit { preferences ->
            val before = preferences.asMap().toMap()
            val oldRevision = preferences[backupRevisionKey] ?: 0L
            transform(preferences)
            // Compared against a copy taken before transform, so rewriting identical values keeps
            // the revision; otherwise 4 becomes 5, and addExact throws rather than wrapping past
            // Long.MAX_VALUE.
            changed = before != preferences.asMap()
            if (changed) preferences[backupRevisionKey] = Math.addExact(
                oldRevision, 1L
            )
        }.also {
            // Fires only after edit returns, so listeners see committed data.
            if (changed) BackupDataCoordinator.notifyChanged()
        }
    }

suspend fun DataStore<Preferences>.backupRevision(): Long =
    data.first()[backupRevisionKey] ?: 0L
