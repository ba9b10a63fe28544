/*
 * Reminder time presets NINE, FOURTEEN, EIGHTEEN, plus an exact time.
 */
package com.example.calendarapp.core.ui.reminders

internal enum class ReminderTimeQuickMode { NINE, FOURTEEN, EIGHTEEN, EXACT }
