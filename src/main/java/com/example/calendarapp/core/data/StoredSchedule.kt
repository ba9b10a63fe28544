/*
 * Describes one schedule as a serializable value; every field has a default, so decoding input
 * that lacks some fields still yields a complete schedule.
 */
package com.example.calendarapp.core.data

import com.example.calendarapp.core.ui.screens.schedules.nextScheduleId
import kotlinx.serialization.Serializable

/**
 * Any instance built or decoded without an id calls nextScheduleId() to get a fresh one, so copies
 * must pass the id to keep it.
 */
@Serializable
internal data class StoredSchedule(
    val id: String = nextScheduleId(),
    val title: String = "",
    val type: String = "School",
    val weekCount: Int = 1,
    val zeroLessonEnabled: Boolean = false,
    val bells: List<StoredBellRow> = emptyList(),
    val mainLessons: Map<String, StoredLessonCell> = emptyMap(),
    val additionalLessons: List<StoredAdditionalLessonRow> = emptyList(),
    val customPeriod: String = "Day",
    val customTrackDone: Boolean = false,
    val customDayRows: List<StoredCustomScheduleRow> = emptyList(),
    val customWeekRows: Map<Int, List<StoredCustomScheduleRow>> = emptyMap(),
    val customMonthCards: List<StoredCustomMonthScheduleCard> = emptyList(),
    val customCompletions: Map<String, Boolean> = emptyMap()
)
