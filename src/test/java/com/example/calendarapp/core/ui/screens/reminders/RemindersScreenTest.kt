/*
 * Exercises the reminders screen against the real reminder store of the base calendar. Two
 * reminders are stored first, one dated tomorrow and one in 2020. Through the screen, the test
 * then removes past reminders via the menu, disables the remaining one in its editor, and adds a
 * yearly reminder with an exact time. After each UI step it polls getReminders rather than the
 * screen, so every check reads what was saved.
 */
package com.example.calendarapp.core.ui.screens.reminders

import android.app.Application
import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.data.CalendarDataStorage.Reminder
import com.example.calendarapp.core.data.CalendarDataStorage.ReminderRepeatMode
import com.example.calendarapp.core.data.SecuritySettings
import com.example.calendarapp.core.ui.security.SecurityUiSessionState
import com.example.calendarapp.withComposeHost
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RemindersScreenTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = withComposeHost(compose)

    /**
     * Reads the base calendar's reminders synchronously. Inside waitUntil it is called again on
     * every poll.
     */
    private fun reminders() = runBlocking { CalendarDataStorage.getReminders(context, "base") }

    @Test
    fun screenListsEditsAddsAndDeletesPastReminders() {
        runBlocking {
            // Dated tomorrow from the real clock, so this reminder stays upcoming whenever the
            // test runs.
            CalendarDataStorage.upsertReminder(context, "base",
                Reminder(title = "Врач", initialDate = LocalDate.now().plusDays(1).toString(), time = "10:30"))
            // A 2020 date is always in the past, so this is the reminder the test expects the
            // delete-past action to remove.
            CalendarDataStorage.upsertReminder(context, "base", Reminder(title = "Старое", initialDate = "2020-01-01"))
        }
        compose.setContent { RemindersScreen(onBack = {}, SecuritySettings(), SecurityUiSessionState()) }
        // Waits until the past reminder is listed, which shows the stored reminders have reached
        // the screen.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Старое").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Действия").performClick()
        // The menu item only asks for confirmation; the next tap on the delete button confirms it.
        compose.onNodeWithText("Удалить прошедшие").performClick()
        compose.onNodeWithText("Удалить").performClick()
        // Only the reminder dated tomorrow may remain, compared by title.
        compose.waitUntil(5_000) { reminders().map { it.title } == listOf("Врач") }
        // Tapping a row opens its editor; unticking "Включено" and saving disables it.
        compose.onNodeWithText("Врач").performClick()
        compose.onNodeWithText("Включено").performScrollTo().performClick()
        compose.onNodeWithText("Сохранить").performScrollTo().performClick()
        // single() throws if more than one reminder is stored. enabled being false shows the
        // unticked box was saved.
        compose.waitUntil(5_000) { !reminders().single().enabled }
        // A new reminder takes a typed exact time and the last repeat chip, which must be on screen
        // (native graphics gives the chip labels their real widths).
        compose.onNodeWithContentDescription("Добавить напоминание").performClick()
        compose.onNodeWithText("Название").performTextInput("Налог")
        // Picks the exact-time mode before a time is typed into the HH:MM field.
        compose.onNodeWithText("Точно").performClick()
        compose.onNodeWithText("Время (ЧЧ:ММ)").performTextReplacement("07:45")
        // assertIsDisplayed requires the yearly chip to be visible after the scroll, not just
        // present in the semantics tree.
        compose.onNodeWithText("ежегодно").performScrollTo().assertIsDisplayed().performClick()
        compose.onNodeWithText("Сохранить").performScrollTo().performClick()
        compose.waitUntil(5_000) {
            // The repeat mode is compared with YEARLY's storageValue, because that is the form the
            // stored reminder holds.
            reminders().any { it.title == "Налог" && it.time == "07:45" && it.repeatMode == ReminderRepeatMode.YEARLY.storageValue }
        }
    }
}
