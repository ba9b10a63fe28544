package com.example.calendarapp.core.ui.screens.events

import android.app.Application
import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.events.HolidaySettings
import com.example.calendarapp.core.model.CalendarEvent
import java.time.LocalDate
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EventsStoreTest {
    @Test
    fun addRenameAndDeleteEventsThroughTheStore() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val events = mutableStateOf(listOf<CalendarEvent>())
        val editing = mutableStateOf<CalendarEvent?>(null)
        val pending = mutableStateOf<CalendarEvent?>(null)
        val show = mutableStateOf(true)
        // Built-in holidays off, so the list holds only what is stored.
        val settings = HolidaySettings(initialized = true, googleBirthdaysEnabled = false, overrides = mapOf("country.ru" to false))
        val today = LocalDate.of(2025, 1, 1)
        val date = LocalDate.of(1990, 3, 5)
        fun titles() = events.value.map { it.type to it.title }

        coroutineScope { saveBirthday(context, date, "Аня", editing, this, settings, today, events, show) }
        coroutineScope { replaceWithHolidayEvent(context, date.plusDays(1), "Мой день", editing, this, settings, today, events, show) }
        assertEquals(listOf(EventType.BIRTHDAY to "Аня", EventType.HOLIDAY to "Мой день"), titles())

        editing.value = events.value.first()
        coroutineScope { saveBirthday(context, date, "Анна", editing, this, settings, today, events, show) }
        assertEquals(listOf(EventType.BIRTHDAY to "Анна", EventType.HOLIDAY to "Мой день"), titles())
        assertEquals(mapOf(date to listOf("Анна")), CalendarDataStorage.getBirthdays(context, "base", false))

        pending.value = events.value.first()
        deleteEvent(events.value.first(), context, events, pending)
        assertEquals(listOf(EventType.HOLIDAY to "Мой день"), titles())
        assertEquals(emptyMap<LocalDate, List<String>>(), CalendarDataStorage.getBirthdays(context, "base", false))
    }
}
