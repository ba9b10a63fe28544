/*
 * Turns off a built-in event and then brings the screen state up to date. Storage, widgets, the
 * event list and the dialog state are handled in that order.
 */
package com.example.calendarapp.core.ui.screens.events

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.calendarapp.core.events.HolidaySettings
import com.example.calendarapp.widget.CalendarMonthWidgetProvider

import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope
import com.example.calendarapp.core.model.CalendarEvent

/**
 * Disables a built-in event, updates the widgets and reloads events.
 */
internal suspend fun disableBuiltInEvent(
    context: Context,
    event: CalendarEvent,
    scope: CoroutineScope,
    effectiveHolidaySettings: HolidaySettings,
    today: LocalDate,
    events: MutableState<List<CalendarEvent>>,
    pendingDisableBuiltInEvent: MutableState<CalendarEvent?>,
    viewingEvent: MutableState<CalendarEvent?>
) {
    // The widget refresh is passed as a callback, so it runs from within disableEvent rather than
    // after it returns.
    disableEvent(context, event) {
        CalendarMonthWidgetProvider.requestUpdateAll(context)
    }
    // The list is rebuilt from the holiday settings and today's date so that the disabled event
    // drops out.
    reloadEvents(scope, context, effectiveHolidaySettings, today, events)
    // Both the pending-disable and viewing states are cleared so that neither the confirmation nor
    // the detail view stays open.
    setPendingDisableBuiltInEvent(pendingDisableBuiltInEvent, null)
    setViewingEvent(viewingEvent, null)
}
