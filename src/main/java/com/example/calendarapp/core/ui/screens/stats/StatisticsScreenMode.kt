package com.example.calendarapp.core.ui.screens.stats

/** Режим экрана статистики: список или графики. */
internal enum class StatisticsScreenMode(val storageValue: String) { List("list"), Charts("charts") }
