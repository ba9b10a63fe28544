/*
 * Removes one event from both storage and the in-memory list shown on screen. A read-only built-in
 * holiday is not deleted from storage; its holiday setting is switched off and the widgets are
 * asked to refresh. Any other event is removed from storage by type, date and title. The list is
 * then filtered directly rather than reloaded, and the pending-delete state is cleared last.
 */
package com.example.calendarapp.core.ui.screens.events

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.events.HolidaySettingsRepository
import com.example.calendarapp.widget.CalendarMonthWidgetProvider
import com.example.calendarapp.core.model.CalendarEvent

internal suspend fun deleteEvent(
    toDelete: CalendarEvent,
    context: Context,
    events: MutableState<List<CalendarEvent>>,
    pendingDelete: MutableState<CalendarEvent?>
) {
    when {
        // Built-in holidays are only hidden through an override set to false, so they can be
        // re-enabled later; a read-only event without a built-in id falls through to the
        // type-based removal below.
        toDelete.readOnly && toDelete.builtInHolidayId != null -> {
            HolidaySettingsRepository.setOverride(context, toDelete.builtInHolidayId, false)
            CalendarMonthWidgetProvider.requestUpdateAll(context)
        }
        else -> when (toDelete.type) {
            EventType.BIRTHDAY -> CalendarDataStorage.removeBirthday(context, "base",
                toDelete.date, toDelete.title)
            EventType.HOLIDAY -> CalendarDataStorage.removeHoliday(context, "base",
                toDelete.date, toDelete.title)
        }
    }
    // Six fields are compared, so an event that shares date and title but has a different end date
    // or type stays in the list.
    setEvents(events, getEvents(events).filter { event ->
        // Only delete the exact event (including its end date)
        !(event.date == toDelete.date &&
          event.endDate == toDelete.endDate &&
          event.title == toDelete.title &&
          event.type == toDelete.type &&
          event.readOnly == toDelete.readOnly &&
          event.builtInHolidayId == toDelete.builtInHolidayId)
    })
    setPendingDelete(pendingDelete, null)
}
