/*
 * Stores true as the Google birthdays setting, then asks the month widget provider to update every
 * widget.
 */
package com.example.calendarapp.core.ui.screens.events

import android.content.Context
import com.example.calendarapp.core.events.HolidaySettingsRepository
import com.example.calendarapp.widget.CalendarMonthWidgetProvider

internal suspend fun enableGoogleBirthdays(context: Context) {
    HolidaySettingsRepository.setGoogleBirthdaysEnabled(context, true)
    CalendarMonthWidgetProvider.requestUpdateAll(context)
}
