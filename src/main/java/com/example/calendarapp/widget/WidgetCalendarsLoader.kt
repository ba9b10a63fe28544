/*
 * Loads the calendar list for the widget by passing the call straight to loadCalendars.
 */
package com.example.calendarapp.widget

import android.content.Context
import com.example.calendarapp.core.data.loadCalendars
import com.example.calendarapp.core.models_calendar.BaseCalendar

internal suspend fun loadWidgetCalendars(context: Context): List<BaseCalendar> {
    return loadCalendars(context)
}
