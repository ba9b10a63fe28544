/*
 * Checks how FatePredictionRepository obtains a day's prediction. It comes from the server named
 * by the calendarapp.fate.endpoint system property when that server answers, and otherwise from
 * the built-in list for the calendar's style. Either way the result is saved under the calendar id
 * and date, and a server answer is also added to that calendar's prediction pool.
 */
package com.example.calendarapp.core.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.calendarapp.core.models_calendar.FateCalendar
import fateapi.FatePredictionStandInServer
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FatePredictionRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The calendar uses the theme Mystical, which comes back as the lower-case style mystical.
     */
    private fun calendar(id: String) = FateCalendar(id = id, title = "Судьба", iconName = "Fate", enabled = true, activeTile = "",
        pastTile = "", emptyTile = "", textActive = "", textPast = "", todayBorder = "", fateTheme = "Mystical")

    /**
     * The endpoint is a JVM-wide property, so it is cleared after each test to keep it out of the
     * next one.
     */
    @After
    fun clearEndpoint() {
        System.clearProperty("calendarapp.fate.endpoint")
    }

    @Test
    fun serverPredictionIsStoredAndJoinsThePool() = runBlocking<Unit> {
        FatePredictionStandInServer().use { server ->
            System.setProperty("calendarapp.fate.endpoint", server.endpoint)
            // ensureTodayPrediction works on today's date, which the storage lookup below also
            // uses.
            val prediction = FatePredictionRepository.ensureTodayPrediction(context, calendar("fate-server"))!!
            assertEquals("server", prediction.source)
            assertEquals("mystical", prediction.style)
            // Only the 1..99 range of the lucky number is checked.
            assertTrue(prediction.luckyNumber in 1..99)
            assertEquals(prediction, CalendarDataStorage.getFatePrediction(context, "fate-server", LocalDate.now()))
            assertTrue(CalendarDataStorage.getFatePredictionPool(context, "fate-server").any { it.summary == prediction.summary })
            // A stored server prediction is final for the day: it comes back as saved, not refetched.
            assertEquals(prediction, FatePredictionRepository.ensureTodayPrediction(context, calendar("fate-server")))
        }
    }

    @Test
    fun unreachableServerFallsBackToTheLocalPool() = runBlocking<Unit> {
        // The server is closed before use, so its endpoint does not answer and the repository must
        // fall back.
        val closed = FatePredictionStandInServer().also { it.close() }
        System.setProperty("calendarapp.fate.endpoint", closed.endpoint)
        val date = LocalDate.of(2026, 5, 1)
        // refreshPredictionForDate takes an explicit date, here 1 May 2026.
        val local = FatePredictionRepository.refreshPredictionForDate(context, calendar("fate-local"), date)!!
        assertEquals("local", local.source)
        // The local answer must be one of the built-in mystical predictions.
        assertTrue(BuiltInFatePredictions.forStyle("mystical").any { it.summary == local.summary })
        assertEquals(local, CalendarDataStorage.getFatePrediction(context, "fate-local", date))
    }
}
