/*
 * Swaps the event under edit for a holiday saved under the "base" key at the new date and title.
 * It then reloads the events list, hides the add overlay and logs a holiday creation.
 */
package com.example.calendarapp.core.ui.screens.events

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.calendarapp.analytics.Analytics
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.events.HolidaySettings
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import com.example.calendarapp.core.model.CalendarEvent

internal suspend fun replaceWithHolidayEvent(
    context: Context,
    newDate: LocalDate,
    newTitle: String,
    editingEvent: MutableState<CalendarEvent?>,
    scope: CoroutineScope,
    effectiveHolidaySettings: HolidaySettings,
    today: LocalDate,
    events: MutableState<List<CalendarEvent>>,
    showAddOverlay: MutableState<Boolean>
) {
    // Remove the event being edited before storing the new holiday
    editingEvent.value?.let { current ->
        when (current.type) {
            // Removal matches the old date and title, taken before the edit.
            EventType.BIRTHDAY -> CalendarDataStorage.removeBirthday(
                context,
                "base",
                current.date,
                current.title
            )
            EventType.HOLIDAY -> CalendarDataStorage.removeHoliday(
                context,
                "base",
                current.date,
                current.title
            )
        }
    }

    // With no event under edit nothing is removed, and this acts as a plain add.
    CalendarDataStorage.setHoliday(context, "base", newDate, newTitle)
    reloadEvents(
        scope,
        context,
        effectiveHolidaySettings,
        today,
        events
    )
    editingEvent.value = null
    showAddOverlay.value = false

    // Logged as a creation even when an existing event was replaced.
    Analytics.eventCreated("holiday")
}
