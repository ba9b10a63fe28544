/*
 * Fetches the holiday settings from the repository for the widget and returns them unchanged.
 */
package com.example.calendarapp.widget

import android.content.Context
import com.example.calendarapp.core.events.HolidaySettings
import com.example.calendarapp.core.events.HolidaySettingsRepository

internal suspend fun loadWidgetHolidaySettings(context: Context): HolidaySettings {
    return HolidaySettingsRepository.getSettings(context)
}
