/*
 * UI tests for the schedule editor and the schedules list, driven with plain callbacks instead of
 * storage. The editor test creates a schedule, then feeds the saved draft back as the initial
 * schedule through a Compose state, so the same screen recomposes with it for editing. The list
 * test checks that deletion asks for confirmation before it reports the card's position.
 */
package com.example.calendarapp.core.ui.screens.schedules

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.example.calendarapp.withComposeHost
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ScheduleScreensTest {
    val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = withComposeHost(compose)

    /**
     * Scrolls before clicking so the save button is reachable below the form.
     */
    private fun save() = compose.onNodeWithText("Сохранить").performScrollTo().performClick()

    @Test
    fun createThenEditALesson() {
        var saved: UserScheduleDraft? = null
        // Kept in a Compose state, so assigning it later recomposes the running screen with the
        // draft to edit.
        var editing by mutableStateOf<UserScheduleDraft?>(null)
        compose.setContent {
            ScheduleCreateScreen(onBack = {}, onSave = { saved = it }, initialSchedule = editing)
        }
        // The first text field on the screen receives the schedule's title.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("5А")
        // The lesson field is the input that has a sibling reading "предмет".
        compose.onNode(hasSetTextAction() and hasAnySibling(hasText("предмет"))).performTextInput("Алгебра")
        save()
        val created = saved!!
        assertEquals("5А", created.title)
        // Day 0 with no first-week start, which a single-week draft does not need.
        assertEquals(listOf("Алгебра"), scheduleRowsForDay(created, 0, null).map { it.title })

        editing = created
        // Finding the field by its current text also shows the loaded draft reached the form.
        compose.onNode(hasSetTextAction() and hasText("Алгебра")).performTextReplacement("Геометрия")
        save()
        // The same id means saving an edited draft keeps the schedule's identity.
        assertEquals(created.id, saved!!.id)
        // lessonKey(0, 0) gives the key of the first day's first lesson.
        assertEquals("Геометрия", saved!!.mainLessons[lessonKey(0, 0)]?.subject)
    }

    @Test
    fun deleteAsksThenReportsThePosition() {
        var deleted: Int? = null
        compose.setContent {
            SchedulesScreen(
                schedules = listOf(UserScheduleDraft(title = "A"), UserScheduleDraft(title = "B")),
                onBack = {}, onCreate = {}, onView = {}, onEdit = {},
                onDelete = { deleted = it }
            )
        }
        // Each card has its own menu button; index 1 is the second card, B.
        compose.onAllNodesWithContentDescription("Меню")[1].performClick()
        compose.onNodeWithText("Удалить").performClick()
        // The first delete tap only opens the confirmation, so nothing is reported yet.
        assertEquals(null, deleted)
        compose.onNodeWithText("Удалить").performClick()
        // Confirming reports the zero-based position 1, not the draft itself.
        assertEquals(1, deleted)
    }
}
