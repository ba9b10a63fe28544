/*
 * Holds one month's work figures and income parts, with a net total worked out once at
 * construction.
 */
package com.example.calendarapp.core.ui.screens.stats

import java.time.YearMonth

internal data class WorkMonthStats(
    val ym: YearMonth,
    val workHours: Int,
    val workDays: Int,
    val overtimeHours: Int,
    val deltaWorkHours: Int,
    val extraIncome: Long,
    val expense: Long,
    val regularIncome: Long,
    val overtimeIncome: Long,
    val vacationIncome: Long,
) {
    /**
     * For example, 1000 + 200 + 0 + 50 - 100 = 1150; being declared in the body, it is left out of
     * equals.
     */
    val totalIncome: Long = regularIncome + overtimeIncome + vacationIncome + extraIncome - expense
}
