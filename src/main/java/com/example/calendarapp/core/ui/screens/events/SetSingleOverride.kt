/*
 * Saves one override flag under the given id, then asks the month widget provider to update every
 * widget.
 */
package com.example.calendarapp.core.ui.screens.events

import android.content.Context
import com.example.calendarapp.core.events.HolidaySettingsRepository
import com.example.calendarapp.widget.CalendarMonthWidgetProvider

internal suspend fun setSingleOverride(context: Context, id: String, enabled: Boolean) {
    HolidaySettingsRepository.setOverride(context, id, enabled)
    CalendarMonthWidgetProvider.requestUpdateAll(context)
}
