/*
 * Renders one list row by index: a month card inside a row given its year-month, with the card's
 * switches and hint text set by the schedule flags.
 */
package com.example.calendarapp.core.ui.screens.stats

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import java.time.LocalDate

class StatisticsItemContent(
    private val items: List<Any>,
    private val firstWorkDay: LocalDate?,
    private val isFreeSchedule: Boolean,
    private val isCustomSchedule: Boolean,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // Every item must be a WorkMonthStats, or this cast throws.
        val stats = items[index] as WorkMonthStats
        StatisticsMonthRow(stats.ym) {
            // The second argument is true only when firstWorkDay is null on a non-free schedule,
            // and custom schedules get their own hint text.
            WorkMonthStatsCard(
                stats,
                firstWorkDay == null && !isFreeSchedule,
                if (isCustomSchedule) {
                    "Назначьте начало графика — тогда свой цикл и плановые часы посчитаются корректно."
                } else {
                    "Назначьте первый рабочий день — тогда график и плановые часы посчитаются корректно."
                },
                !isFreeSchedule,
                !isCustomSchedule,
            )
        }
    }
}
