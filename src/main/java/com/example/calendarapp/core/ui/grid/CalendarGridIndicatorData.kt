/*
 * Date sets for grid markers; notes and work edits use string keys instead of LocalDate.
 */
package com.example.calendarapp.core.ui.grid

import java.time.LocalDate

data class CalendarGridIndicatorData(
    val noteDateKeys: Set<String>,
    val reminderDates: Set<LocalDate>,
    val birthdays: Set<LocalDate>,
    val holidays: Set<LocalDate>,
    val workEditDateKeys: Set<String>
)
