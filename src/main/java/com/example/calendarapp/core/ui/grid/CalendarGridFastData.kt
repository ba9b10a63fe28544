/*
 * Holds per-calendar grid data as a sealed interface with one variant per calendar kind, each
 * pairing the shared id and indicators with its own dates, so a when over it can cover all six
 * variants without an else branch.
 */
package com.example.calendarapp.core.ui.grid

import com.example.calendarapp.core.models_calendar.WorkVacationEntry
import com.example.calendarapp.core.models_calendar.work_logic.WorkScheduleCalculator
import java.time.LocalDate

sealed interface CalendarGridFastData {
    /**
     * Shared by every variant, so callers can read the id and indicators without checking the
     * kind.
     */
    val calendarId: String
    val indicators: CalendarGridIndicatorData

    data class Basic(
        override val calendarId: String,
        override val indicators: CalendarGridIndicatorData
    ) : CalendarGridFastData

    /**
     * Its override and vacation maps are keyed by String rather than LocalDate, so lookups must
     * use the same key form that filled them.
     */
    data class Work(
        override val calendarId: String,
        override val indicators: CalendarGridIndicatorData,
        val firstWorkDay: LocalDate?,
        val futureRebuildDays: List<LocalDate>,
        val shiftOverrides: Map<String, WorkScheduleCalculator.ShiftType>,
        val customPartOverrides: Map<String, Int>,
        val vacationsByDate: Map<String, WorkVacationEntry>
    ) : CalendarGridFastData

    data class Schedule(
        override val calendarId: String,
        override val indicators: CalendarGridIndicatorData,
        val schedulePlanDates: Set<LocalDate>
    ) : CalendarGridFastData

    data class Cooking(
        override val calendarId: String,
        override val indicators: CalendarGridIndicatorData,
        val cookingPlanDates: Set<LocalDate>
    ) : CalendarGridFastData

    /**
     * Factual and predicted days are separate sets, so one date can be in both.
     */
    data class Female(
        override val calendarId: String,
        override val indicators: CalendarGridIndicatorData,
        val factualDays: Set<LocalDate>,
        val predictedDays: Set<LocalDate>
    ) : CalendarGridFastData

    /**
     * Adds intimateDays to the same factual and predicted sets that Female carries.
     */
    data class Intimate(
        override val calendarId: String,
        override val indicators: CalendarGridIndicatorData,
        val intimateDays: Set<LocalDate>,
        val factualDays: Set<LocalDate>,
        val predictedDays: Set<LocalDate>
    ) : CalendarGridFastData
}
