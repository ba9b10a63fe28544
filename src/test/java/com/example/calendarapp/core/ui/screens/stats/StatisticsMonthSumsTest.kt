/*
 * Checks the yearly statistics text for three kinds of calendar: cooking plans, the base
 * calendar's birthdays and notes, and a shift calendar. The cooking test takes the year's text
 * directly from the content's copy callback. The other two press the copy-year button on the full
 * statistics screen and read Robolectric's clipboard. In each test the text is split into month
 * blocks at blank lines, and the lines of each block are checked.
 */
package com.example.calendarapp.core.ui.screens.stats

import android.app.Application
import android.content.ClipboardManager
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.data.SecuritySettings
import com.example.calendarapp.core.data.loadCalendars
import com.example.calendarapp.core.data.saveCalendars
import com.example.calendarapp.core.models_calendar.WorkCalendar
import com.example.calendarapp.core.ui.security.SecurityUiSessionState
import com.example.calendarapp.withComposeHost
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class StatisticsMonthSumsTest {
    val compose = createComposeRule()
    /**
     * A getter, so each use asks ApplicationProvider for the application context again.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    @get:Rule
    val rules: RuleChain = withComposeHost(compose)

    @Test
    fun cookingDaysAndDishesAreSummedPerMonthOfTheYear() {
        runBlocking {
            // Seeds the default recipes for the base calendar before the plans below refer to the
            // seed_ ids.
            CalendarDataStorage.ensureCookingRecipesSeeded(app, "base")
            CalendarDataStorage.setCookingPlanForDate(app, "base", LocalDate.of(2026, 3, 2), listOf("seed_soup", "seed_main"))
            CalendarDataStorage.setCookingPlanForDate(app, "base", LocalDate.of(2026, 3, 5), listOf("seed_soup"))
            // "gone" has no recipe behind it, yet April still counts it under a placeholder name.
            CalendarDataStorage.setCookingPlanForDate(app, "base", LocalDate.of(2026, 4, 1), listOf("gone"))
            // A plan in 2025 lies outside the year shown, so March 2026 must not count it.
            CalendarDataStorage.setCookingPlanForDate(app, "base", LocalDate.of(2025, 3, 1), listOf("seed_main"))
        }
        var yearText: String? = null
        // onYearCopyText receives the whole year's text, and the wait ends once it has been
        // called.
        compose.setContent { CookingStatisticsContent(year = 2026, calendarId = "base", onYearCopyText = { yearText = it }) }
        compose.waitUntil(5_000) { yearText != null }
        // Only March and April have 2026 plans, so they are the two blocks; drop(1) removes each
        // block's heading line.
        val (march, april) = yearText!!.split("\n\n").map { it.lines().drop(1) }
        // March has 2 cooking days and 3 dishes: soup on both days and cutlets once, listed by
        // count.
        assertEquals(listOf("Дни готовки: 2", "Приготовлено блюд: 3", "Блюда (по популярности):", "• Куриный суп: 2", "• Котлеты: 1"), march)
        // April's one day counts its one unknown dish.
        assertEquals(listOf("Дни готовки: 1", "Приготовлено блюд: 1", "Блюда (по популярности):", "• Удалённое блюдо: 1"), april)
    }

    @Test
    fun baseCalendarCountsItsBirthdaysAndNotes() {
        // The dates use the current year so they fall in the year whose text is copied.
        val year = LocalDate.now().year
        runBlocking {
            CalendarDataStorage.setBirthday(app, "base", LocalDate.of(year, 5, 12), "Аня")
            CalendarDataStorage.addNote(app, "base", CalendarDataStorage.Note("$year-05-20", "Врач"))
        }
        compose.setContent { MyStatisticsScreen({}, "base", SecuritySettings(), SecurityUiSessionState(), {}, {}) }
        // Waits until the copy button exists and is enabled before pressing it.
        compose.waitUntil(5_000) { compose.onAllNodes(hasContentDescription("Копировать год") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // The year's text is copied again until the stored data has reached it.
        fun copiedMay(): List<String> {
            compose.onNodeWithContentDescription("Копировать год").performClick()
            // The copy button puts the text on the system clipboard, which is read back as the
            // first clip item.
            val copied = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
            // single throws unless exactly one block starts with May's heading "5.year".
            return copied.split("\n\n").single { it.startsWith("Статистика за 5.$year") }.lines()
        }
        // Each poll presses copy again, so the wait ends once the note has reached the copied
        // text.
        compose.waitUntil(5_000) { "Заметки: 1" in copiedMay() }
        // The birthday line shows the day of the month, 12, followed by the name.
        assertTrue(copiedMay().containsAll(listOf("Дни рождения: 1", "• 12: Аня", "Заметки: 1")))
    }

    @Test
    fun shiftsWithNoFirstWorkDayCountNoWorkDays() {
        // A day-night shift calendar with 2 days, 2 nights and 2 days off; no first work day is
        // set.
        val shifts = WorkCalendar(
            id = "shifts", title = "Смены", iconName = "Work", enabled = true, activeTile = "#FDEA09", pastTile = "#FFF7D3",
            emptyTile = "#FFFFFF", textActive = "#4D4D4D", textPast = "#B9B4B4", todayBorder = "#818181",
            typeSchedule = "daynight", workDayColor = "#FFD54F", workNightColor = "#5C6BC0", offColor = "#E0E0E0",
            workDaysCount = 2, workNightsCount = 2, offDaysCount = 2, payPerHour = 10000L
        )
        // Adds the shift calendar to the stored calendars so the screen can open it by id.
        runBlocking { saveCalendars(app, loadCalendars(app) + shifts) }
        compose.setContent { MyStatisticsScreen({}, "shifts", SecuritySettings(), SecurityUiSessionState(), {}, {}) }
        compose.waitUntil(5_000) { compose.onAllNodes(hasContentDescription("Копировать год") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Копировать год").performClick()
        // The copied year text split into month blocks.
        val months = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString().split("\n\n")
        // Until the schedule has a first work day, no day of this year is a shift.
        assertTrue(months.isNotEmpty() && months.all { "Рабочих дней: 0" in it.lines() })
    }
}
