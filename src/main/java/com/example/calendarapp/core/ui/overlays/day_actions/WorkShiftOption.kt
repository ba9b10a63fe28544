/*
 * Pairs a shift type with the label and hex color used to show it.
 */
package com.example.calendarapp.core.ui.overlays.day_actions

import com.example.calendarapp.core.models_calendar.work_logic.WorkScheduleCalculator

internal data class WorkShiftOption(
    val type: WorkScheduleCalculator.ShiftType,
    val label: String,
    val colorHex: String
)
