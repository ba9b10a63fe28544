package com.example.calendarapp.core.ui.screens.stats

/** Режим экрана статистики: список или графики. */
private enum class StatisticsScreenMode { List, Charts }
