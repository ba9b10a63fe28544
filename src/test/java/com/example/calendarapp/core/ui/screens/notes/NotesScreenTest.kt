/*
 * Checks the notes screen against notes written through the note overlay's save routine rather
 * than through the screen. Each type call stores the full text for one fixed date of the base
 * calendar and blocks until the call returns. The test then waits for the screen to reflect each
 * write. Finally it switches to the text view and back to cards, and deletes the note from its
 * card.
 */
package com.example.calendarapp.core.ui.screens.notes

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.data.SecuritySettings
import com.example.calendarapp.core.ui.overlays.notes_overlay.persistNoteTextNow
import com.example.calendarapp.core.ui.security.rememberSecurityUiSessionState
import com.example.calendarapp.withComposeHost
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NotesScreenTest {
    /**
     * The application context that both the store writes and the screen's data use.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = withComposeHost(compose)

    /**
     * Passed to every type call in the test, so successive writes share one state.
     */
    private val last = mutableStateOf("")

    /**
     * Writes the whole note text for 10 March 2026 and blocks until persistNoteTextNow returns.
     */
    private fun type(text: String) = runBlocking { persistNoteTextNow(app, "base", LocalDate.of(2026, 3, 10), last, text) }

    /**
     * Polls for up to five seconds until any node shows exactly this text.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun typedNoteIsShownEditedAndDeleted() {
        // Other tests of this process may have left notes in the same store.
        runBlocking { CalendarDataStorage.saveCalendarData(app, CalendarDataStorage.CalendarDataMap()) }
        type("Купить хлеб")
        compose.setContent { NotesScreen({}, "base", SecuritySettings(), rememberSecurityUiSessionState(), {}, {}, {}) }
        // The date header is shown as day-month-year with a short weekday; 10 March 2026 is a
        // Tuesday.
        waitFor("10-03-2026-вт")
        waitFor("Купить хлеб")
        // A second write for the same date replaces the text, so the old text must disappear
        // rather than gain a neighbour.
        type("Купить молоко")
        waitFor("Купить молоко")
        compose.onAllNodesWithText("Купить хлеб").assertCountEquals(0)
        // The text view scrolls, so notes beyond the screen's edge can be read.
        compose.onNodeWithText("Текст").performClick()
        // The match is by substring because in this view the note may be part of a longer text,
        // and the node must also scroll.
        compose.onNode(hasText("Купить молоко", substring = true) and hasScrollAction()).assertExists()
        // Back to the card view, where each note has its own tile in a grid.
        compose.onNodeWithText("Карточки").performClick()
        // The tile's delete button (in the notes grid, beside the note's texts).
        compose.onNode(hasClickAction() and hasParent(hasScrollToIndexAction()) and hasAnySibling(hasAnyDescendant(hasText("Купить молоко"))))
            .performClick()
        // The empty-state text confirms the deletion reached the screen.
        waitFor("Заметок пока нет")
    }
}
