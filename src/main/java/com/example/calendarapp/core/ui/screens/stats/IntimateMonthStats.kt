package com.example.calendarapp.core.ui.screens.stats

import java.time.LocalDate
import java.time.YearMonth
import kotlin.Pair

/**
 * Статистика по одному месяцу интимной жизни.
 * Хранит список типов и словарь <тип, список дат> для этого месяца.
 */
internal data class IntimateMonthStats(
    val ym: YearMonth,                                  // месяц
    val daysWithSex: Int,                               // дней с сексом
    val rounds: Int,                                    // "раундов"
    val typeCounts: List<Pair<String, Int>>,            // агрегированные типы
    val typeDates: Map<String, List<LocalDate>>         // тип -> список дат
)
