/*
 * Picks the storage branch in rebuildWorkSchedule: FULL sets the first work day, and FUTURE adds a
 * rebuild day.
 */
package com.example.calendarapp.core.ui.overlays.day_actions

internal enum class WorkScheduleRebuildMode {
    FULL,
    FUTURE
}
