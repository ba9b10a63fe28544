/*
 * Stores the caller's granted flag as the Google birthdays setting, then asks the month widget
 * provider to update every widget.
 */
package com.example.calendarapp.core.ui.screens.events

import android.content.Context
import com.example.calendarapp.core.events.HolidaySettingsRepository
import com.example.calendarapp.widget.CalendarMonthWidgetProvider

internal suspend fun setGoogleBirthdaysEnabled(context: Context, granted: Boolean) {
    HolidaySettingsRepository.setGoogleBirthdaysEnabled(context, granted)
    CalendarMonthWidgetProvider.requestUpdateAll(context)
}
