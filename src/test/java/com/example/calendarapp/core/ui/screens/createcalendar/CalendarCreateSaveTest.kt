/*
 * Calls CalendarCreateSaveAction with a long positional list of states describing a work calendar,
 * invokes the returned action, and reads the result back through loadCalendars. The asserts cover
 * how text inputs are converted on save. The schedule label "День/ночь" becomes "dayNight", and a
 * blank shift length becomes 8. "150,5" is stored as 15050, and an unreadable amount as 0.
 */
package com.example.calendarapp.core.ui.screens.createcalendar

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.test.core.app.ApplicationProvider
import com.example.calendarapp.core.data.loadCalendars
import com.example.calendarapp.core.models_calendar.WorkCalendar
import com.example.calendarapp.core.models_calendar.WorkCustomSchedulePart
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CalendarCreateSaveTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Wraps a string in a MutableState, as the save action takes its inputs.
     */
    private fun s(v: String) = mutableStateOf(v)

    @Test
    fun createdWorkCalendarAppearsInTheListWithItsTypeAndName() = runBlocking {
        var saved = false
        // Arguments are positional, so each value's meaning is fixed by its place in the list. The
        // trailing () runs the built action.
        CalendarCreateSaveAction(
            context, "work", Color.Black, Color.Gray, "Смены", { saved = true }, s("Work"),
            s("#FDEA09"), s("#FFF7D3"), s("#FFFFFF"), s("#818181"), s("28"), s("5"), s("#FFC1D3"), s("#FF5A8C"),
            mutableStateOf(false), s("#FF0000"), s(""), s("#9C27B0"), s("#68B7FF"), mutableStateOf(emptySet<String>()),
            s("Обычный"), s("День/ночь"), s("2"), s("1"), s("2"), s(""), s("150,5"), s("x"), s(""), s(""), s(""),
            s("#00FF00"), s("#0000FF"), s("#CCCCCC"), s("#FFDFA8"), s("hourly"), s(""),
            mutableStateOf(emptyList<WorkCustomSchedulePart>()), mutableStateOf(false)
        )()
        // The save callback must have run.
        assertTrue(saved)
        // single fails unless exactly one work calendar has this title.
        val work = loadCalendars(context).filterIsInstance<WorkCalendar>().single { it.title == "Смены" }
        assertEquals("work", work.functionType)
        assertEquals("dayNight", work.typeSchedule)
        // A blank shift length falls back to 8 hours; unreadable money is stored as 0.
        assertEquals(8, work.defaultShiftHours)
        // "150,5" is read with a comma decimal separator: 150.5 times 100 gives 15050.
        assertEquals(15050L, work.payPerHour)
        assertEquals(0L, work.nightPayPerHour)
        // The night colour is the "#0000FF" argument in the list.
        assertEquals("#0000FF", work.workNightColor)
    }
}
