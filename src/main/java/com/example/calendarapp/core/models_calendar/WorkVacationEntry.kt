package com.example.calendarapp.core.models_calendar

import kotlinx.serialization.Serializable

/** Один диапазон дат отпуска. */
@Serializable
data class WorkVacationEntry(
    val startDate: String,
    val endDate: String,
    val isPaid: Boolean = false,
    val moneyFormatVersion: Int = 2,
    val autoIncome: Long = 0L,
    val manualIncome: Long? = null,
)
