package com.example.calendarapp.core.ui.screens.stats

/** Key of one chart's saved settings: the calendar and the chart title. */
internal fun buildChartPrefsKey(calendarId: String, title: String): String = "$calendarId/$title"
