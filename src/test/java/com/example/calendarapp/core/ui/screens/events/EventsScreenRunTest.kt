/*
 * Drives the whole events screen end to end under Robolectric. It empties the store, seeds one
 * birthday, and then lists, adds, renames and deletes birthdays through the UI, waiting for each
 * change to show. The storage calls run in runBlocking before setContent, so the screen starts
 * from a known store. Each check first types a name into the search field and then waits for a
 * non-input node showing that name.
 */
package com.example.calendarapp.core.ui.screens.events

import android.app.Application
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import com.example.calendarapp.core.data.CalendarDataStorage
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
class EventsScreenRunTest {
    /**
     * This is not a rule on its own; it runs only as part of the chain built below.
     */
    val compose = createComposeRule()
    @get:Rule
    val rules: RuleChain = withComposeHost(compose)

    @Test
    fun screenListsAndAdds() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        runBlocking {
            // Other tests of this process may have left birthdays in the same store.
            CalendarDataStorage.saveCalendarData(app, CalendarDataStorage.CalendarDataMap())
            CalendarDataStorage.setBirthday(app, "base", LocalDate.of(1990, 3, 5), "Аня")
        }
        compose.setContent { EventsScreen(onBack = {}) }
        val search = compose.onNode(hasSetTextAction() and hasText("Поиск по имени"))
        // Replaces the search text, then polls for up to five seconds for a non-editable node with
        // the name. Excluding nodes with a set-text action stops the search field's own text from
        // satisfying the wait.
        fun find(name: String) { search.performTextReplacement(name); compose.waitUntil(5000) { compose.onAllNodes(hasText(name) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() } }
        find("Аня")
        compose.onNodeWithContentDescription("Меню событий").performClick()
        compose.onNodeWithText("Add event").performClick()
        // The typed name has surrounding spaces, and hasText matches exact text. So the later wait
        // for the bare name passes only if the saved name is shown trimmed.
        compose.onNode(hasSetTextAction() and hasText("Имя именинника")).performTextInput("  Петя ")
        compose.onNodeWithContentDescription("Сохранить").performClick()
        find("Петя")
        find("Аня")
        // Tapping the listed entry, not the search field, opens it in the editor, where its name
        // field is replaced.
        compose.onNode(hasText("Аня") and !hasSetTextAction()).performClick()
        compose.onNode(hasSetTextAction() and hasText("Имя именинника")).performTextReplacement("Анна")
        compose.onNodeWithContentDescription("Сохранить").performClick()
        find("Анна")
        // The first tap hits the delete icon by its description, and the second hits the
        // confirmation button by its text.
        compose.onNodeWithContentDescription("Удалить").performClick()
        compose.onNodeWithText("Удалить").performClick()
        // The search field still holds the renamed text, and hasText also matches editable text.
        // So a count of one means only the field matches and the list entry is gone.
        compose.waitUntil(5000) { compose.onAllNodesWithText("Анна").fetchSemanticsNodes().size == 1 }
    }
}
