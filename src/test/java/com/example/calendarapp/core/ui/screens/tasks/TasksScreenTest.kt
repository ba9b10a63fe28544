/*
 * Drives the tasks screen through one editing session and checks every step against persisted
 * state, not the UI. The quick list is seeded with two tasks through TasksPrefs. The test then
 * types a third task, checks the first, drags the second above it and deletes the other tab's
 * list. After each gesture the stored helper polls TasksPrefs until the saved state matches.
 */
package com.example.calendarapp.core.ui.screens.tasks

import android.app.Application
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.example.calendarapp.core.data.QUICK_TASK_LIST_ID
import com.example.calendarapp.core.data.TaskItem
import com.example.calendarapp.core.data.TasksPrefs
import com.example.calendarapp.core.data.TasksState
import com.example.calendarapp.core.data.defaultTasksState
import com.example.calendarapp.withComposeHost
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TasksScreenTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = withComposeHost(compose)

    /**
     * Re-reads the first value of the stored state flow on every poll and fails if check is still
     * false after 5,000 ms. runBlocking is needed because waitUntil takes a plain, non-suspending
     * condition.
     */
    private fun stored(check: (TasksState) -> Boolean) =
        compose.waitUntil(5_000) { check(runBlocking { TasksPrefs.stateFlow(app).first() }) }

    @Test
    fun taskIsTypedCheckedOffDraggedAndAnotherListIsDeleted() {
        val start = defaultTasksState().let { d ->
            d.copy(lists = d.lists.map { if (it.id == QUICK_TASK_LIST_ID) it.copy(items = listOf(TaskItem("a", "Молоко"), TaskItem("b", "Хлеб"))) else it })
        }
        // The seed is written before setContent, so the screen's first read already sees both
        // tasks. updateWidgets = false keeps widget refreshes out of the test.
        runBlocking { TasksPrefs.setState(app, start, updateWidgets = false) }
        compose.setContent { TasksScreen(onBack = {}) }
        // Done on the last task opens an empty row to type the next one in.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Хлеб").fetchSemanticsNodes().isNotEmpty() }
        // Text fields are taken in on-screen order, so index 1 is the field of "Хлеб", the last
        // task. Its IME action adds the new row.
        compose.onAllNodes(hasSetTextAction())[1].performImeAction()
        compose.waitUntil(5_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 3 }
        compose.onAllNodes(hasSetTextAction())[2].performTextInput("Сыр")
        stored { s -> s.lists.first().items.map { it.text } == listOf("Молоко", "Хлеб", "Сыр") }
        compose.onAllNodes(isToggleable())[0].performClick()
        stored { s -> s.lists.first().items.first().let { it.text == "Молоко" && it.isChecked } }
        // A long press on its row (at the checkbox) then a drag of more than a row's height moves "Хлеб" up by one.
        compose.onAllNodes(isToggleable())[1].performTouchInput { down(center); advanceEventTime(1_000); moveBy(Offset(0f, -300f)); up() }
        // Only the first two places are compared: the drag moves "Хлеб" up one row, and "Сыр"
        // stays third.
        stored { s -> s.lists.first().items.map { it.text }.take(2) == listOf("Хлеб", "Молоко") }
        // The close cross of the selected tab is the only clickable without a role or text field.
        compose.onNodeWithText("Долгосрочные").performClick()
        // The three conditions must narrow the click targets to a single node, because onNode
        // fails if more or fewer match.
        compose.onNode(hasClickAction() and !hasSetTextAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Role)).performClick()
        compose.onNodeWithText("Удалить").performClick()
        // Only the quick list may remain, still holding all three tasks, so deleting the other
        // list must leave it untouched.
        stored { s -> s.lists.map { it.id } == listOf(QUICK_TASK_LIST_ID) && s.lists[0].items.size == 3 }
    }
}
