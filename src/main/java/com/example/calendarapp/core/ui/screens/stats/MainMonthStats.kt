/*
 * Holds one month's note count, together with its YearMonth.
 */
package com.example.calendarapp.core.ui.screens.stats

import java.time.YearMonth

internal data class MainMonthStats(
    val ym: YearMonth,
    val notesCount: Int,
)
