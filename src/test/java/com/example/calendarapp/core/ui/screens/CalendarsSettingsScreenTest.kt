/*
 * Exercises CalendarsSettingsScreen against two saved calendars. A tap on one row calls the edit
 * callback with that calendar. A tap on the main row selects it and shows "✓". Going through "✕"
 * and "Удалить" deletes a calendar, which is checked in storage. waitFor polls the semantics tree
 * for up to five seconds until a node with the given text exists.
 */
package com.example.calendarapp.core.ui.screens

import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.calendarapp.core.data.loadCalendars
import com.example.calendarapp.core.data.saveCalendars
import com.example.calendarapp.core.models_calendar.CalendarDefaults
import com.example.calendarapp.withComposeHost
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CalendarsSettingsScreenTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = withComposeHost(compose)

    private fun waitFor(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun listOpensPicksAndDeletesCalendars() {
        // The second calendar copies the default one and changes only its id, title and function
        // type.
        val main = CalendarDefaults.defaultMain()
        runBlocking { saveCalendars(app, listOf(main, main.copy(id = "c2", title = "Дача", functionType = "main"))) }
        var edited: String? = null
        // The third callback records the id of the calendar opened for editing.
        compose.setContent { CalendarsSettingsScreen({}, {}, { edited = it.id }) }
        waitFor("Дача")
        compose.onNodeWithText("Дача").performClick()
        // Checked right after the click, so the edit callback must run synchronously on the tap.
        assertEquals("c2", edited)
        // The main calendar has no edit screen: a tap selects it.
        compose.onNodeWithText("Основной").performClick()
        waitFor("✓")
        // onNodeWithText fails unless exactly one "✕" node exists at this point.
        compose.onNodeWithText("✕").performClick()
        compose.onNodeWithText("Удалить").performClick()
        // Only "base" remains, so the default main calendar's id is "base" and "Дача" (c2) is the
        // one removed.
        compose.waitUntil(5_000) { runBlocking { loadCalendars(app) }.map { it.id } == listOf("base") }
    }
}
