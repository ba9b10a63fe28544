package com.example.calendarapp.core.data.sync

/** Failure streak and the indicator shown for the sync state. */
object SyncHealth {
    private const val FAILED_AFTER = 3

    fun nextFailures(current: Int, success: Boolean): Int = if (success) 0 else (current + 1).coerceAtMost(1_000)

    fun indicator(enabled: Boolean, running: Boolean, failures: Int, lastSuccess: Long?, hasConflicts: Boolean): SyncIndicatorState = when {
        !enabled -> SyncIndicatorState.Hidden
        running -> SyncIndicatorState.Running
        failures >= FAILED_AFTER -> SyncIndicatorState.Failed
        hasConflicts -> SyncIndicatorState.Attention
        lastSuccess == null || failures > 0 -> SyncIndicatorState.Waiting
        else -> SyncIndicatorState.Success
    }
}
