/*
 * Tests the holiday settings screen and the holiday resolution behind it. The first test renders
 * the settings screen with stub callbacks, expands a category, taps one holiday's check circle,
 * and records what the last callback reports. The second stores category overrides for one extra
 * country through setCategoryOverrides. It then resolves a year's built-in holidays from the
 * settings flow read back from the app context.
 */
package com.example.calendarapp.core.ui.screens.events

import android.app.Application
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.example.calendarapp.core.events.AdditionalCountryHolidayCatalog
import com.example.calendarapp.core.events.HolidayCatalog.RU_NON_WORKING
import com.example.calendarapp.core.events.HolidayResolver
import com.example.calendarapp.core.events.HolidaySettings
import com.example.calendarapp.core.events.HolidaySettingsRepository
import java.time.LocalDate
import com.example.calendarapp.withComposeHost
import kotlin.math.abs
import kotlinx.coroutines.flow.first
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
@Config(application = Application::class)
class EventsScreensTest {
    val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = withComposeHost(compose)

    @Test
    fun switchingOffOneHolidayReportsItsId() {
        // Collects every id and enabled pair the holiday callback reports, in order, so the test
        // can require exactly one change.
        val changes = mutableListOf<Pair<String, Boolean>>()
        compose.setContent {
            // Only the sixth argument records anything. The other callbacks are no-ops, so calls
            // into them are not checked.
            EventsSettingsScreen(HolidaySettings(), {}, {}, { _, _ -> }, { _, _, _ -> }, { id, on -> changes += id to on })
        }
        // Russia's first category is its non-working days.
        compose.onAllNodes(hasContentDescription("Развернуть") and hasAnySibling(hasText("Нерабочие праздничные дни")))
            .onFirst().performClick()
        // Scrolling first brings the row into view, and its bounds become the reference point for
        // finding the circle.
        val label = compose.onNodeWithText("9 мая - День Победы").performScrollTo().fetchSemanticsNode().boundsInRoot
        // Rows share one parent in the semantics tree: the row's check circle is the clickable node beside its label.
        val circle = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .first { it.boundsInRoot.left > label.left && abs(it.boundsInRoot.center.y - label.center.y) < 8f }
        // Matching on the semantics id of the node found above targets that one node. The search
        // accepted centres within 8 units vertically of the label's centre.
        compose.onNode(SemanticsMatcher("check circle") { it.id == circle.id }).performClick()
        // The expected id is the category constant joined by a dot to the holiday's key. False
        // means the tap switched the holiday off.
        assertEquals(listOf("$RU_NON_WORKING.victory_day" to false), changes)
    }

    @Test
    fun kazakhstansDaysOffShowConstitutionDayOnAugust30() = runBlocking<Unit> {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // first throws if the catalogue has no source with this id, which fails the test.
        val kazakhstan = AdditionalCountryHolidayCatalog.sources.first { it.id == "country.kz" }
        setCategoryOverrides(app, true, kazakhstan, kazakhstan.categories.first { it.id == "country.kz.non_working" })
        // The settings are read back through the repository flow, so the assertion depends on the
        // overrides having been stored.
        val days = HolidayResolver.builtInMapForYear(HolidaySettingsRepository.settingsFlow(app).first(), 2025)
        // orEmpty turns a date with no holidays into an empty value, so the check fails instead of
        // throwing.
        assertTrue("День Конституции" in days[LocalDate.of(2025, 8, 30)].orEmpty())
    }
}
