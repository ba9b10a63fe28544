/*
 * Saves one batch of override flags for a holiday category through a single setOverrides call,
 * then asks the widget provider to update all widgets.
 */
package com.example.calendarapp.core.ui.screens.events

import android.content.Context
import com.example.calendarapp.core.events.HolidayCategory
import com.example.calendarapp.core.events.HolidaySettingsRepository
import com.example.calendarapp.core.events.HolidaySource
import com.example.calendarapp.widget.CalendarMonthWidgetProvider

internal suspend fun setCategoryOverrides(
    context: Context,
    enabled: Boolean,
    source: HolidaySource,
    category: HolidayCategory
) {
    val updates = buildMap<String, Boolean> {
        if (enabled) {
            this[source.id] = false
        }
        this[category.id] = enabled
        if (!enabled) {
            // Only disabling touches holidays: a category with two holidays gives three false
            // entries, while enabling leaves holiday entries as they are.
            category.holidays.forEach { holiday ->
                this[holiday.id] = false
            }
        }
    }
    HolidaySettingsRepository.setOverrides(context, updates)
    CalendarMonthWidgetProvider.requestUpdateAll(context)
}
