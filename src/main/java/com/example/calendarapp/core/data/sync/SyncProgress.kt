/*
 * Pairs a sync stage with progress counts and builds a display title from them.
 */
package com.example.calendarapp.core.data.sync

data class SyncProgress(
    val stage: SyncStage,
    val completed: Int = 0,
    val total: Int = 0
) {
    val title: String
        get() = when {
            // Counts are shown only for Download with total > 0; for example, completed 3 and
            // total 10 give "<stage title>: 3 из 10".
            stage == SyncStage.Download && total > 0 -> "${stage.title}: $completed из $total"
            else -> stage.title
        }
}
