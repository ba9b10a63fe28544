/*
 * Holds one day's resolved shift type and paid hours for a month.
 */
package com.example.calendarapp.core.models_calendar.work_logic

import java.time.LocalDate

data class WorkMonthDaySnapshot(
    val date: LocalDate,
    val shiftType: WorkScheduleCalculator.ShiftType,
    val workHours: Int
)
