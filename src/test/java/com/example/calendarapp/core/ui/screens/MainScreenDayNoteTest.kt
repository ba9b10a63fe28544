/*
 * Launches the real MainActivity and checks the day grid. A tap on a day opens a note editor, and
 * typed text is stored for that date without any save step. Clearing the text removes the note,
 * and a long press opens the day-actions prompt. The rule is an empty compose rule, so it finds
 * the compose hierarchy of the activity that ActivityScenario launches. Onboarding prefs are
 * written before launch so the activity opens past its first-run steps.
 */
package com.example.calendarapp.core.ui.screens

import android.content.Context
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.calendarapp.MainActivity
import com.example.calendarapp.core.data.AppDataUsageConsent
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.data.OnboardingPrefs
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

// Native graphics, as in MainActivityStartTest, gives MainActivity (with the app's own Application) a
// Robolectric sandbox apart from the Application-config UI tests: the app starts WorkManager there, and
// those tests start it themselves through its startup provider.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainScreenDayNoteTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Reads the first emitted calendar data. It returns the text of the note whose date string
     * equals date in calendar "base", or null when there is no such calendar or note.
     */
    private fun note(date: String) = runBlocking { CalendarDataStorage.getCalendarDataFlow(context).first() }
        .calendars["base"]?.notes.orEmpty().firstOrNull { it.date == date }?.text

    /**
     * Uses a 20-second limit because each wait may cover a full activity start.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(20_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun tapOnADayOpensItsNoteAndALongPressTheDayActions() {
        // Past the first run, MainActivity opens on the main calendar ("base").
        runBlocking {
            OnboardingPrefs.recordConsent(context, AppDataUsageConsent.Declined)
            OnboardingPrefs.markCalendarPermissionStepCompleted(context)
            OnboardingPrefs.markTourCompleted(context)
        }
        // use closes the scenario, and so the activity, when the block ends.
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor(hasText("10"))
            // The grid opens on this month; from its top, the first "10" is January 10.
            compose.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToIndex(0)
            val day = { compose.onAllNodesWithText("10").onFirst() }
            // withDayOfYear(10) gives January 10 of the current year, as an ISO string in the
            // format note compares against.
            val date = LocalDate.now().withDayOfYear(10).toString()

            day().performClick()
            waitFor(hasSetTextAction())
            // Typing alone is expected to store the note, so the next step polls storage without
            // pressing anything.
            compose.onNode(hasSetTextAction()).performTextInput("Купить хлеб")
            compose.waitUntil(5_000) { note(date) == "Купить хлеб" }
            compose.onNodeWithContentDescription("Закрыть заметку").performClick()
            // Closing must remove the note text from the tree before the day is reopened.
            compose.waitUntil(5_000) { compose.onAllNodesWithText("Купить хлеб").fetchSemanticsNodes().isEmpty() }

            // Reopened, the day shows its note; emptied, the note is gone.
            day().performClick()
            waitFor(hasText("Купить хлеб"))
            // Emptying the text removes the note entirely: note then returns null, not an empty
            // string.
            compose.onNode(hasSetTextAction()).performTextClearance()
            compose.waitUntil(5_000) { note(date) == null }
            compose.onNodeWithContentDescription("Закрыть заметку").performClick()

            // A long press on the same day opens the day actions instead of the note.
            day().performTouchInput { longClick() }
            waitFor(hasText("Что добавить в этот день?"))
        }
    }
}
