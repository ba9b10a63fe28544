package com.example.calendarapp.core.ui.overlays.day_actions

import com.example.calendarapp.core.ui.screens.schedules.UserScheduleDraft
import java.time.LocalDate

/**
 * dayIndex and firstWeekStart can each be null independently.
 */
internal data class DisplayScheduleState(
    val schedule: UserScheduleDraft,
    val dayIndex: Int?,
    val firstWeekStart: LocalDate?,
)
