/*
 * Pairs a holiday title with a prepared label for its days.
 */
package com.example.calendarapp.core.ui.screens.stats

internal data class GroupedHoliday(val title: String, val daysLabel: String)
