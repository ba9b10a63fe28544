package com.example.calendarapp.core.ui.screens.stats

import java.time.LocalDate

/** Основные показатели цикла для карточки. */
internal data class FemaleCycleStats(
    val start: LocalDate,
    val end: LocalDate,
    val rangeTitle: String,
    val regularityText: String,
    val irritability: Int?,
    val pain: Int?,
    val flow: Int?
)
