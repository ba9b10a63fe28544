/*
 * One month's cooking-day and dish totals, plus per-dish name and count pairs.
 */
package com.example.calendarapp.core.ui.screens.stats

import java.time.YearMonth

data class CookingMonthStats(
    val ym: YearMonth,
    val cookingDays: Int,
    val cookedDishes: Int,
    val dishCounts: List<Pair<String, Int>>
)
