/*
 * Lists three reminder date choices: today, tomorrow, or an exact date.
 */
package com.example.calendarapp.core.ui.reminders

internal enum class ReminderDateQuickMode { TODAY, TOMORROW, EXACT }
