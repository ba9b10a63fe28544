/*
 * Reads the first calendar data map that the storage flow emits, or null if the flow ends without
 * emitting.
 */
package com.example.calendarapp.widget

import android.content.Context
import com.example.calendarapp.core.data.CalendarDataStorage
import kotlinx.coroutines.flow.firstOrNull

internal suspend fun loadWidgetDynamicData(context: Context): CalendarDataStorage.CalendarDataMap? {
    return CalendarDataStorage.getCalendarDataFlow(context).firstOrNull()
}
