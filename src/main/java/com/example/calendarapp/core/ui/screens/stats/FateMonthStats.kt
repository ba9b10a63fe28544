package com.example.calendarapp.core.ui.screens.stats

import java.time.YearMonth

/**
 * Counts of one month's fate prediction ratings: came true, partly, or not.
 */
data class FateMonthStats(
    val ym: YearMonth,
    val hitCount: Int,
    val partialCount: Int,
    val missCount: Int
)
