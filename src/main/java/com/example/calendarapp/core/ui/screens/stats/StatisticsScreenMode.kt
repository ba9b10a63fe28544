package com.example.calendarapp.core.ui.screens.stats

/** Режим экрана статистики: список или графики. */
internal enum class StatisticsScreenMode(val storageValue: String) { List("list"), Charts("charts") }

/** The mode saved under [StatisticsScreenMode.storageValue]; an unknown value gives null. */
internal fun String.toStatisticsScreenMode(): StatisticsScreenMode? =
    StatisticsScreenMode.entries.firstOrNull { it.storageValue == this }
