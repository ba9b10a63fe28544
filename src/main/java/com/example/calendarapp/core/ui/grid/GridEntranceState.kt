/*
 * Groups today's date, the shown month, an integer sequence key, a GridEntranceVariant and an
 * initial-active flag.
 */
package com.example.calendarapp.core.ui.grid

import java.time.LocalDate
import java.time.YearMonth

data class GridEntranceState(
    val today: LocalDate,
    val currentMonth: YearMonth,
    val entranceSequenceKey: Int,
    val variant: GridEntranceVariant,
    val isInitialEntranceActive: Boolean
)
