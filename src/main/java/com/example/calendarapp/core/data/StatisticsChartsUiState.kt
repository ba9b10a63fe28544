/*
 * Holds per-calendar chart choices as immutable maps keyed by string, plus one optional screen
 * mode string.
 */
package com.example.calendarapp.core.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding input that lacks a field yields an empty map or null
 * rather than failing.
 */
@Serializable
data class StatisticsChartsUiState(
    val workSelectedMonthByCalendarId: Map<String, Int> = emptyMap(),
    val cookingSelectedMonthByCalendarId: Map<String, Int> = emptyMap(),
    val intimateSelectedMonthByCalendarId: Map<String, Int> = emptyMap(),
    val fateSelectedMonthByCalendarId: Map<String, Int> = emptyMap(),
    val hideEmptyOffDaysByCalendarId: Map<String, Boolean> = emptyMap(),
    val chartVisualModes: Map<String, String> = emptyMap(),
    val enabledSeriesNames: Map<String, List<String>> = emptyMap(),
    val statisticsScreenMode: String? = null
)
