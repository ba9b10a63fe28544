/*
 * Writes one flag to a holiday source, each of its categories and each of their holidays, saved in
 * a single setOverrides call before a widget update request.
 */
package com.example.calendarapp.core.ui.screens.events

import android.content.Context
import com.example.calendarapp.core.events.HolidaySettingsRepository
import com.example.calendarapp.core.events.HolidaySource
import com.example.calendarapp.widget.CalendarMonthWidgetProvider

internal suspend fun setSourceOverrides(context: Context, source: HolidaySource, enabled: Boolean) {
    val updates = buildMap<String, Boolean> {
        this[source.id] = enabled
        // Both branches write the same keys and differ only in the value, so a source with two
        // categories of three holidays gives 1 + 2 + 6 = 9 entries.
        if (enabled) {
            source.categories.forEach { category ->
                this[category.id] = true
                category.holidays.forEach { holiday ->
                    this[holiday.id] = true
                }
            }
        } else {
            source.categories.forEach { category ->
                this[category.id] = false
                category.holidays.forEach { holiday ->
                    this[holiday.id] = false
                }
            }
        }
    }
    HolidaySettingsRepository.setOverrides(context, updates)
    CalendarMonthWidgetProvider.requestUpdateAll(context)
}
