package com.example.calendarapp.core.ui.screens.tasks

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.calendarapp.core.data.QUICK_TASK_LIST_ID
import com.example.calendarapp.core.data.TasksPrefs
import com.example.calendarapp.core.data.TasksState
import com.example.calendarapp.core.data.defaultTasksState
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

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TasksScreenTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    val compose = createComposeRule()

    // The app's manifest does not list the host activity of createComposeRule.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        }
    }).around(compose)

    private fun stored(check: (TasksState) -> Boolean) =
        compose.waitUntil(5_000) { check(runBlocking { TasksPrefs.stateFlow(app).first() }) }

    @Test
    fun taskIsTypedCheckedOffAndAnotherListIsDeleted() {
        runBlocking { TasksPrefs.setState(app, defaultTasksState(), updateWidgets = false) }
        compose.setContent { TasksScreen(onBack = {}) }
        compose.waitUntil(5_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 1 }
        compose.onNode(hasSetTextAction()).performTextInput("Молоко")
        stored { s -> s.lists.first().items.map { it.text } == listOf("Молоко") }
        compose.onNode(isToggleable()).performClick()
        stored { s -> s.lists.first().items.single().isChecked }
        // The close cross of the selected tab is the only clickable without a role or text field.
        compose.onNodeWithText("Долгосрочные").performClick()
        compose.onNode(hasClickAction() and !hasSetTextAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Role)).performClick()
        compose.onNodeWithText("Удалить").performClick()
        stored { s -> s.lists.map { it.id } == listOf(QUICK_TASK_LIST_ID) && s.lists[0].items.size == 1 }
    }
}
