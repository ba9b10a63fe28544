package com.example.calendarapp.core.data.sync

import android.content.Context

/** Runs a sync unless it is disabled or an edit is in progress; errors yield `false`. */
internal suspend fun CloudSyncManager.syncWork(context: Context): Boolean = try {
    // Disabled sync counts as success, so callers see no failure and nothing is retried.
    if (!store(context).read().enabled) {
        true
    } else if (editingGuards.isNotEmpty()) {
        true
    } else {
        perform(context)
    }
} catch (error: Exception) {
    // Any exception is routed to handleError before reporting failure.
    handleError(error)
    false
}
