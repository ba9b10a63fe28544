package com.example.calendarapp.core.model

import com.example.calendarapp.core.ui.screens.events.EventType
import java.time.LocalDate

/**
 * One row of the events screen: a birthday, a stored holiday, or a built-in holiday occurrence
 * (readOnly, with its catalog id; endDate set when it spans several days).
 */
data class CalendarEvent(
    val date: LocalDate,
    val title: String,
    val type: EventType,
    val readOnly: Boolean = false,
    val endDate: LocalDate? = null,
    val builtInHolidayId: String? = null,
    val ruleDescription: String? = null,
    val note: String? = null,
)
