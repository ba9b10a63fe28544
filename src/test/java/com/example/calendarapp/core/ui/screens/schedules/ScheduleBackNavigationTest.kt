/*
 * Launches the whole app from MainActivity. It checks that the system back action on a new,
 * unsaved schedule returns to the schedules list. The onboarding steps are recorded as done before
 * launch so the test can reach the main menu. The test then walks from the drawer through the data
 * folder to the schedules list and into the schedule editor, waiting for each target node before
 * acting on it.
 */
package com.example.calendarapp.core.ui.screens.schedules

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.calendarapp.MainActivity
import com.example.calendarapp.core.data.AppDataUsageConsent
import com.example.calendarapp.core.data.OnboardingPrefs
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

// From MainActivity, as MainScreenDayNoteTest (native graphics, the app's own Application).
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScheduleBackNavigationTest {
    /**
     * An empty compose rule hosts no content of its own; it attaches to the activity the scenario
     * launches.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Polls for up to twenty seconds until at least one node matches.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(20_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun systemBackOnANewScheduleReturnsToTheSchedulesList() {
        runBlocking {
            // Records consent, the calendar-permission step and the tour as done before the
            // activity starts.
            OnboardingPrefs.recordConsent(context, AppDataUsageConsent.Accepted)
            OnboardingPrefs.markCalendarPermissionStepCompleted(context)
            OnboardingPrefs.markTourCompleted(context)
        }
        // use closes the scenario when the block ends, including when a wait fails.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitFor(hasContentDescription("Меню"))
            compose.onNodeWithContentDescription("Меню").performClick()
            waitFor(hasText("Мои данные"))
            // The drawer's folder opens on a semantics click once the drawer has settled.
            compose.mainClock.advanceTimeBy(1_000)
            compose.onNodeWithText("Мои данные").performSemanticsAction(SemanticsActions.OnClick)
            waitFor(hasText("Расписания"))
            // The schedules entry is also triggered through its semantics click action.
            compose.onNodeWithText("Расписания").performSemanticsAction(SemanticsActions.OnClick)
            waitFor(hasContentDescription("Создать расписание"))
            compose.onNodeWithContentDescription("Создать расписание").performClick()
            waitFor(hasText("Сохранить"))
            // Sends back through the activity's own dispatcher, on the activity's thread, as a
            // system back would.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            // The empty-list text shows that back left the editor and no schedule was saved.
            waitFor(hasText("Расписаний пока нет"))
        }
    }
}
