/*
 * Takes one dish through CookingScreen: adding, editing, opening and deleting it, with each step
 * checked against the recipe titles stored for calendar "base". Recipes appear in storage after
 * the screen starts without the test adding any, so the first wait is for a non-empty list. stored
 * reads titles in storage order, and the checks rely on the newest or just-edited dish being
 * first.
 */
package com.example.calendarapp.core.ui.screens

import android.app.Application
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.calendarapp.core.data.AppDataUsageConsent
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.data.OnboardingPrefs
import com.example.calendarapp.withComposeHost
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CookingScreenTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = withComposeHost(compose)

    /**
     * Reads the stored titles in order, blocking, so it can be used inside waitUntil checks.
     */
    private fun stored() = runBlocking { CalendarDataStorage.getCookingRecipes(app, "base").map { it.title } }

    @Test
    fun dishIsAddedViewedEditedAndDeleted() {
        // Consent given, as on the consent page: the screen's ad banner is built under the list.
        runBlocking { OnboardingPrefs.recordConsent(app, AppDataUsageConsent.Accepted) }
        compose.setContent { CookingScreen(onBack = {}) }
        compose.waitUntil(5_000) { stored().isNotEmpty() }
        compose.onNodeWithContentDescription("Добавить блюдо").performClick()
        // The first editable field receives the dish name.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Плов")
        compose.onNodeWithContentDescription("Сохранить").performClick()
        // The new dish must come first in storage, not just be present.
        compose.waitUntil(5_000) { stored().first() == "Плов" }
        // The newest dish is listed first; the list keeps its place, so it is scrolled up to it.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        // After scrolling to index 0, the first "Редактировать" belongs to the newest dish.
        compose.onAllNodesWithContentDescription("Редактировать").onFirst().performClick()
        // performTextReplacement replaces the whole field instead of appending to it.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("Плов с курицей")
        compose.onNodeWithContentDescription("Сохранить").performClick()
        compose.waitUntil(5_000) { stored().first() == "Плов с курицей" }
        // Tapping the title opens the dish, where the delete action is offered.
        compose.onAllNodesWithText("Плов с курицей").onFirst().performClick()
        compose.onNodeWithContentDescription("Удалить блюдо").performClick()
        // Confirms the deletion in the dialog that "Удалить блюдо" opens.
        compose.onNodeWithText("Удалить").performClick()
        // Checks for absence rather than an empty list because the other recipes stay stored.
        compose.waitUntil(5_000) { "Плов с курицей" !in stored() }
    }
}
