package com.example.calendarapp.core.ui.screens.stats

/**
 * Показатели одного дня для графиков.
 */
private data class WorkDayChartStat(
    val hours: Int,
    val overtime: Int,
    val income: Long,
    val vacationIncome: Long,
    val extraIncome: Long,
    val expense: Long,
    val isEmptyOffDay: Boolean,
)
