/*
 * Unit-tests the events screen's tap and filter actions with no UI. Each action is built over
 * plain mutable states, invoked once, and its effect is read back from those states. It also
 * checks how an event date is moved into another year, including the leap-day case.
 */
package com.example.calendarapp.core.ui.screens.events

import androidx.compose.runtime.mutableStateOf
import com.example.calendarapp.core.model.CalendarEvent
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class EventsActionsTest {
    /**
     * The shared event date; no assertion depends on its year.
     */
    private val date = LocalDate.of(1990, 3, 5)

    @Test
    fun tapOpensViewForBuiltInHolidaysAndEditorOtherwise() {
        val viewing = mutableStateOf<CalendarEvent?>(null)
        val editing = mutableStateOf<CalendarEvent?>(null)
        val showEditor = mutableStateOf(false)
        val builtIn = CalendarEvent(date, "Пасха", EventType.HOLIDAY, readOnly = true, builtInHolidayId = "x")
        // A read-only event with a built-in holiday id opens in the viewer, so the editor flag
        // stays false.
        EditOrViewEventAction(builtIn, viewing, editing, showEditor)()
        assertEquals(builtIn, viewing.value)
        assertFalse(showEditor.value)

        val birthday = CalendarEvent(date, "Аня", EventType.BIRTHDAY)
        // An ordinary birthday goes to the editing state instead, and the editor flag turns true.
        EditOrViewEventAction(birthday, viewing, editing, showEditor)()
        assertEquals(birthday, editing.value)
        assertTrue(showEditor.value)
    }

    @Test
    fun typeFilterTogglesAndDateRangeLabels() {
        val filter = mutableStateOf<EventType?>(null)
        FilterToggleAction(filter)(EventType.BIRTHDAY)
        assertEquals(EventType.BIRTHDAY, filter.value)
        // Invoking the toggle again with the type that is already selected clears the filter back
        // to null.
        FilterToggleAction(filter)(EventType.BIRTHDAY)
        assertNull(filter.value)
        // A leap-day birthday falls on February 28 in other years.
        val leap = CalendarEvent(LocalDate.of(2000, 2, 29), "Вера", EventType.BIRTHDAY)
        // The reference date only supplies the target year, 2025, which has no February 29.
        assertEquals(LocalDate.of(2025, 2, 28), toThisYear(leap, LocalDate.of(2025, 6, 1)))
    }
}
