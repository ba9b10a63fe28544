/*
 * Immutable per-cell drawing data for a month widget: the day (null for padding), whether it is
 * today, and resolved ARGB colors, where a null border or indicator means none is drawn.
 */
package com.example.calendarapp.widget

import java.time.LocalDate

data class WidgetDayRenderModel(
    val date: LocalDate?,
    val isToday: Boolean,
    val backgroundColor: Int,
    val textColor: Int,
    val borderColor: Int?,
    val indicatorColor: Int?
)
