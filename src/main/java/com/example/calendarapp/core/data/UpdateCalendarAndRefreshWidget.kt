/*
 * Applies a caller-supplied mutation to one calendar entry in the dynamic data store, then hands a
 * widget refresh to BackupDataCoordinator.afterWrite tagged "calendar_widget".
 */
package com.example.calendarapp.core.data

import android.content.Context

import com.example.calendarapp.core.data.CalendarDataStorage.CalendarEntry
import com.example.calendarapp.core.data.backup.BackupDataCoordinator
import com.example.calendarapp.core.data.sync.CalendarNoteStore
import com.example.calendarapp.widget.CalendarMonthWidgetProvider

internal suspend fun Context.updateCalendarAndRefreshWidget(
    calendarId: String,
    transform: (CalendarEntry) -> Unit
) {
    CalendarNoteStore(this.calendarDynamicDataStore).updateCalendar(calendarId, transform)
    // Reached only after updateCalendar returns, so a store failure that throws skips the widget
    // refresh.
    BackupDataCoordinator.afterWrite("calendar_widget") {
        CalendarMonthWidgetProvider.requestUpdateAll(this)
    }
}
