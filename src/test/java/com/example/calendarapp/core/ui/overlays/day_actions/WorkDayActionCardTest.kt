/*
 * Drives WorkDayActionCard for one fixed day of a day/night work calendar under Robolectric and
 * checks what each tap persists in CalendarDataStorage: a shift override, overtime hours, the
 * schedule's first day and a vacation range. Each test renders the card with setContent and taps
 * nodes found by their visible text. It then uses stored to poll storage until the read value
 * matches or five seconds pass. Two tests seed the first work day before rendering, and the other
 * creates it through the card.
 */
package com.example.calendarapp.core.ui.overlays.day_actions

import android.app.Application
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Context
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.models_calendar.WorkCalendar
import com.example.calendarapp.core.models_calendar.work_logic.WorkScheduleCalculator.ShiftType
import com.example.calendarapp.withComposeHost
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WorkDayActionCardTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = withComposeHost(compose)

    /**
     * In the seeded tests this day is the schedule's first day. Its scheduled shift is "День",
     * which is why tapping "День" later counts as choosing the schedule's own shift.
     */
    private val day = LocalDate.of(2026, 3, 10)
    /**
     * The id "w" is the key that every storage read and write below uses for this calendar.
     */
    private val work = WorkCalendar(
        id = "w", title = "Работа", iconName = "Work", enabled = true, activeTile = "#FDEA09", pastTile = "#FFF7D3",
        emptyTile = "#FFFFFF", textActive = "#4D4D4D", textPast = "#B9B4B4", todayBorder = "#818181",
        typeSchedule = "daynight", workDayColor = "#FFD54F", workNightColor = "#5C6BC0", offColor = "#E0E0E0",
        workDaysCount = 2, workNightsCount = 2, offDaysCount = 2, payPerHour = 10000L, overtimePayPerHour = 20000L
    )

    /**
     * The card writes through the coroutine scope it is given, so the value may not be stored yet
     * when a click returns. Each waitUntil check runs read() in runBlocking and compares it with
     * expected using ==. If they never match, waitUntil throws after 5000 ms.
     */
    private fun <T> stored(read: suspend () -> T, expected: T) =
        compose.waitUntil(5_000) { runBlocking { read() } == expected }

    @Test
    fun cardSavesShiftOverrideAndOvertimeForTheDay() {
        runBlocking { CalendarDataStorage.setWorkFirstDay(context, "w", day) }
        compose.setContent { WorkDayActionCard(day, work, context, rememberCoroutineScope(), onClose = {}) }
        // onNodeWithText fails if no node matches, so the test first waits until at least one
        // "Ночь" node has been composed.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Ночь").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Ночь").performClick()
        // "Ночь" differs from the scheduled shift for this day, so it is stored as the override
        // ShiftType.NIGHT.
        stored({ CalendarDataStorage.getWorkShiftOverride(context, "w", day) }, ShiftType.NIGHT)
        // The second "+" is the overtime counter's.
        compose.onAllNodesWithText("+")[1].performClick()
        // One tap from zero overtime gives 1 hour.
        stored({ CalendarDataStorage.getWorkOvertimeHours(context, "w", day) }, 1)
        // Choosing the schedule's own shift again drops the override.
        compose.onNodeWithText("День").performClick()
        // null means no override is stored for the day.
        stored({ CalendarDataStorage.getWorkShiftOverride(context, "w", day) }, null)
    }

    @Test
    fun firstWorkDayButtonStartsTheSchedule() {
        // Set by onClose. The card calls it after saving the first day, so waiting on it orders
        // the storage check after the save.
        var closed = false
        compose.setContent { WorkDayActionCard(day, work, context, rememberCoroutineScope(), onClose = { closed = true }) }
        compose.onNodeWithText("Добавить первый рабочий день").performClick()
        compose.waitUntil(5_000) { closed }
        // The tapped day becomes the stored first work day.
        stored({ CalendarDataStorage.getWorkFirstDay(context, "w") }, day)
    }

    // Unpaid: under Robolectric's tall text the paid fields overflow the fixed 560dp dialog, its buttons
    // get no height and a tap on "Сохранить" lands on the scrim ("Выйти без сохранения?").
    @Test
    fun vacationDialogSavesThePickedRange() {
        runBlocking { CalendarDataStorage.setWorkFirstDay(context, "w", day) }
        compose.setContent { WorkDayActionCard(day, work, context, rememberCoroutineScope(), onClose = {}) }
        // The button may lie below the visible area, so it is scrolled into view before the tap.
        compose.onNodeWithText("Добавить отпуск").performScrollTo().performClick()
        // Subtitle, start and end buttons all show the day; the last is the end.
        compose.onAllNodesWithText(WorkCalendarHelpers.formatPrettyDate(day))[2].performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run {
            // DatePickerDialog months are zero-based, so 2 means March and the picked end date is
            // March 14 of 2026.
            updateDate(2026, 2, 14)
            // The positive button delivers the picked date to the card's date listener.
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        compose.onNodeWithText("Сохранить").performClick()
        // day.plusDays(4) is March 14, the last day of the March 10–14 range, because the start
        // was left at the card's day. The vacation found for that date must have endDate stored as
        // the ISO string "2026-03-14".
        stored({ CalendarDataStorage.getWorkVacationForDate(context, "w", day.plusDays(4))?.endDate }, "2026-03-14")
    }
}
