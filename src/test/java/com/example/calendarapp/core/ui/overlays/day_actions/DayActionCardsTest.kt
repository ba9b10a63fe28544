/*
 * Renders each day action card with a Compose test rule and checks what its buttons write into
 * CalendarDataStorage or hand to callbacks, mostly for a fixed day of 10 March 2026. The compose
 * rule is not annotated itself. withComposeHost wraps it in the RuleChain that JUnit runs. Storage
 * writes finish asynchronously, so tests wait with waitUntil, for up to 5000 ms, either on a flag
 * set by onClose or on the stored value itself.
 */
package com.example.calendarapp.core.ui.overlays.day_actions

import android.app.Application
import android.content.Context
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.models_calendar.FateCalendar
import com.example.calendarapp.core.models_calendar.FemaleCalendar
import com.example.calendarapp.core.models_calendar.IntimateCalendar
import com.example.calendarapp.core.ui.overlays.DayActionOverlay
import com.example.calendarapp.withComposeHost
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DayActionCardsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = withComposeHost(compose)

    /**
     * A fixed day, so stored dates can be compared exactly.
     */
    private val day = LocalDate.of(2026, 3, 10)

    @Test
    fun femaleCardMarksThePeriodFromItsFirstDay() {
        val calendar = FemaleCalendar(
            "f", "Цикл", "Heart", activeTile = "#FDEA09", pastTile = "#FFF7D3", emptyTile = "#FFFFFF",
            textActive = "#4D4D4D", textPast = "#B9B4B4", todayBorder = "#818181",
            cycleLength = 28, periodLength = 3, factualColor = "#FF5A8C", predictedColor = "#FFC1D3"
        )
        var closed = false
        compose.setContent {
            // The card receives the composition's coroutine scope, in which it saves before
            // calling onClose.
            FemaleDayActionCard(day, calendar, context, rememberCoroutineScope(), onClose = { closed = true })
        }
        // The button that adds the first day of the period.
        compose.onNodeWithText("Добавить первый день месячных").performClick()
        compose.waitUntil(5_000) { closed }
        val days = runBlocking { CalendarDataStorage.getFactualDays(context, "f") }
        // periodLength 3 marks 10, 11 and 12 March.
        assertEquals((0L..2L).map { day.plusDays(it) }.toSet(), days)
    }

    @Test
    fun fateCardRatesAStoredPrediction() {
        // Empty style strings, since only rating a prediction is exercised.
        val calendar = FateCalendar(id = "fate", title = "Судьба", iconName = "Fate", enabled = true, activeTile = "",
            pastTile = "", emptyTile = "", textActive = "", textPast = "", todayBorder = "", fateTheme = "Mystical")
        // A past date taken relative to now, not the fixed day.
        val past = LocalDate.now().minusDays(2)
        runBlocking {
            CalendarDataStorage.saveFatePrediction(context, "fate", past,
                CalendarDataStorage.FatePredictionEntry(lines = listOf("День тихих побед"), source = "local"))
        }
        compose.setContent { FateDayActionCard(past, calendar, onOpenSubscription = {}, onClose = {}) }
        // Tapping "сбылось" ("came true") is expected to store the rating "hit".
        compose.onNodeWithText("сбылось").performClick()
        compose.waitUntil(5_000) {
            runBlocking { CalendarDataStorage.getFatePredictionRating(context, "fate", past) } == "hit"
        }
    }

    @Test
    fun cookingCardPlansADishAndWritesItsNote() {
        val dish = runBlocking {
            // Recipes are seeded under "base", while the card below uses the calendar id "cook",
            // and the plan is read back under "cook".
            CalendarDataStorage.ensureCookingRecipesSeeded(context, "base")
            CalendarDataStorage.getCookingRecipes(context, "base").first()
        }
        compose.setContent { CookingDayActionCard(day, "cook", onClose = {}) }
        // The title may appear more than once, so the first node is taken and scrolled into view
        // before the click.
        compose.onAllNodesWithText(dish.title).onFirst().performScrollTo().performClick()
        compose.waitUntil(5_000) {
            runBlocking { CalendarDataStorage.getCookingPlanForDate(context, "cook", day) } == listOf(dish.id)
        }
    }

    @Test
    fun baseCardHandsOnTheReminderTypedInItsEditor() {
        var saved: CalendarDataStorage.Reminder? = null
        compose.setContent {
            BaseDayActionCard(day, onClose = {}, onSaveBirthday = { _, _ -> }, onSaveHoliday = { _, _ -> },
                onSaveReminder = { saved = it })
        }
        // The first editable field takes the reminder's title.
        compose.onAllNodes(hasSetTextAction()).onFirst().performTextInput("Позвонить маме")
        compose.onNodeWithContentDescription("Сохранить").performClick()
        // onSaveReminder is called during the click handling, so waiting for idle is enough before
        // reading it.
        compose.waitForIdle()
        val reminder = saved!!
        assertEquals("Позвонить маме", reminder.title)
        // The reminder's start date comes from the day the card was opened for.
        assertEquals(day.toString(), reminder.initialDate)
        assertTrue(reminder.enabled)
    }

    @Test
    fun intimateCardStoresTheRoundsOnClose() {
        // intimateAspects is a comma-separated list; the two aspects appear as chips in each
        // round.
        val calendar = IntimateCalendar("i", "Близость", "Heart", activeTile = "", pastTile = "", emptyTile = "",
            textActive = "", textPast = "", todayBorder = "", cycleLength = 28, periodLength = 5, factualColor = "",
            predictedColor = "", showPeriods = false, sexColor = "", intimateAspects = "Поцелуи, Секс")
        // Two rounds stored first: one with kisses, one with sex.
        runBlocking { CalendarDataStorage.setIntimateActsForDate(context, "i", day, listOf(listOf("Поцелуи"), listOf("Секс"))) }
        var closed = false
        // The overlay owns the rounds: it loads them for the day and writes them when the card closes.
        compose.setContent { DayActionOverlay(day, calendar, onOpenSubscription = {}, onClose = { closed = true }) }
        // Each round shows a chip for each aspect, so two "Секс" nodes mean both stored rounds are
        // on screen.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Секс").fetchSemanticsNodes().size == 2 }
        // Emptying the second round drops it; a new round gets "Поцелуи".
        compose.onAllNodesWithText("Секс")[1].performClick()
        compose.onNodeWithText("+ еще раунд").performClick()
        // Index 2 is the chip in the third, new round, so the emptied second round is still listed
        // at this point.
        compose.onAllNodesWithText("Поцелуи")[2].performScrollTo().performClick()
        // Closing the overlay is what writes the rounds to storage.
        compose.onNodeWithContentDescription("Закрыть").performClick()
        compose.waitUntil(5_000) { closed }
        // Rounds come back as sets: the emptied round is gone and the new one holds only kisses.
        assertEquals(listOf(setOf("Поцелуи"), setOf("Поцелуи")),
            runBlocking { CalendarDataStorage.getIntimateActsForDate(context, "i", day) })
    }
}
