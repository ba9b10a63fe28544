/*
 * Checks the statistics screen's charts mode for a user notes calendar, including the premium gate
 * and the stored chart style. The rule chain registers an activity for Compose and resets the
 * cached subscription status to false before and after each test. Two notes in March of the
 * current year are stored. The test waits for the premium notice, then switches premium on while
 * the screen runs, and finally reads the saved chart mode back from preferences.
 */
package com.example.calendarapp.core.ui.screens.stats

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.data.SecuritySettings
import com.example.calendarapp.core.data.StatisticsChartsPrefs
import com.example.calendarapp.core.data.loadCalendars
import com.example.calendarapp.core.data.saveCalendars
import com.example.calendarapp.core.models_calendar.CalendarDefaults
import com.example.calendarapp.core.store.SubscriptionStatusCache
import com.example.calendarapp.core.ui.security.SecurityUiSessionState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class StatisticsChartsTest {
    val compose = createComposeRule()
    /**
     * A getter, so each use asks ApplicationProvider for the application context again.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            // Registers ComponentActivity with Robolectric's package manager so the compose rule
            // can launch it.
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
            SubscriptionStatusCache.update(false)
        }
        // Resetting afterwards keeps the premium status this test sets from reaching later tests.
        override fun after() = SubscriptionStatusCache.update(false)
    }).around(compose)

    @Test
    fun chartsModeDrawsStoredNotesOnlyWithPremiumAndKeepsTheChartMode() {
        val year = LocalDate.now().year
        runBlocking {
            // A notes calendar of the user's own; the base calendar has statistics of its own.
            saveCalendars(app, loadCalendars(app) + CalendarDefaults.defaultMain().copy(id = "notes", title = "Заметки"))
            // Two notes in March, on the 2nd and the 9th, which the chart later counts as 2.
            CalendarDataStorage.addNote(app, "notes", CalendarDataStorage.Note("$year-03-02", "a"))
            CalendarDataStorage.addNote(app, "notes", CalendarDataStorage.Note("$year-03-09", "b"))
        }
        compose.setContent { MyStatisticsScreen({}, "notes", SecuritySettings(), SecurityUiSessionState(), {}, {}) }
        // Waits until the charts toggle is on screen before tapping it.
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("Графики").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Графики").performClick()
        // With premium off, the charts mode shows the premium notice.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Графики доступны в Premium").fetchSemanticsNodes().isNotEmpty() }

        // Premium is switched on while the screen is running; the clicks below need the screen to
        // follow the new status.
        SubscriptionStatusCache.update(true)
        compose.onNodeWithText("март").performScrollTo().performClick()
        // The month's label combines the month, the calendar title and the number of notes.
        compose.onNodeWithText("март — Заметки: 2").assertExists()
        compose.onNodeWithText("Столбцы").performClick()
        compose.waitUntil(5_000) {
            // The chart mode is stored under a key made of the calendar id and "Заметки". After
            // tapping the control labelled "Столбцы", the stored value must become "line".
            runBlocking { StatisticsChartsPrefs.uiStateFlow(app).first() }.chartVisualModes["notes/Заметки"] == "line"
        }
        // After the change, the control reads "Линия".
        compose.onNodeWithText("Линия").assertExists()
    }
}
