/*
 * Holds one month's hours and overtime as Int, and its money amounts as Long.
 */
package com.example.calendarapp.core.ui.screens.stats

internal data class WorkMonthChartStat(
    val hours: Int,
    val overtime: Int,
    val income: Long,
    val vacationIncome: Long,
    val extraIncome: Long,
    val expense: Long,
)
