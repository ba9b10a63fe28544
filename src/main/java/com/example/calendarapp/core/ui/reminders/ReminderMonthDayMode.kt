/*
 * Two month-day modes, start date or range, visible only in this file.
 */
package com.example.calendarapp.core.ui.reminders

private enum class ReminderMonthDayMode { START_DATE, RANGE }
