/*
 * Composes MySettingsScreen once per test in show and checks each kind of settings row. Choice
 * lists, switches, slider, time and day-choice dialogs, and the security dialog each write through
 * AppSettingsPrefs (imported as P) the value its flow then emits. row scrolls a label into view
 * and taps it, and click taps a label already on screen. stored polls a flow's first value for up
 * to twenty seconds. The fixed 411x891dp screen qualifier sets the layout that these lookups run
 * against.
 */
package com.example.calendarapp.core.ui.screens

import android.Manifest
import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.example.calendarapp.core.data.AppSettingsPrefs as P
import com.example.calendarapp.core.data.SecurityLockScope
import com.example.calendarapp.core.data.loadCalendars
import com.example.calendarapp.core.ui.theme.AppFontOption
import com.example.calendarapp.core.ui.theme.AppThemeMode
import com.example.calendarapp.core.ui.theme.AppUiScaleOption
import com.example.calendarapp.withComposeHost
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// Each settings row of MySettingsScreen: a click stores the value its flow then reads.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h891dp")
class SettingsActionsTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = withComposeHost(compose)

    @Before
    fun show() {
        // Touching the startup provider runs the manifest's WorkManager initializer, as process start does.
        app.contentResolver.acquireContentProviderClient("com.example.calendarapp.androidx-startup")!!.close()
        // Granted before setContent, so any permission check made while the screen composes
        // already sees the permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        compose.setContent { MySettingsScreen({}, null, {}, {}, {}, {}) }
    }

    private fun row(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * Compares with ==, so set values match regardless of element order.
     */
    private fun <T> stored(flow: Flow<T>, value: T) = compose.waitUntil(20_000) { runBlocking { flow.first() } == value }

    @Test
    fun choiceRowsStoreThemeFontAndScale() {
        // Each pair opens a choice row and picks one option in it.
        row("Тема"); click("Тёмная")
        stored(P.themeModeFlow(app), AppThemeMode.Dark)
        row("Шрифт"); click("Inter")
        stored(P.appFontFlow(app), AppFontOption.Inter)
        row("Размер интерфейса"); click("Мини")
        stored(P.uiScaleFlow(app), AppUiScaleOption.Mini)
    }

    @Test
    fun switchRowsStoreWeekdayHeaderBottomBarIconsAndTaskButton() {
        // All three are on by default; each click turns one off.
        compose.waitUntil(20_000) { compose.onAllNodes(isOn()).fetchSemanticsNodes().size == 3 }
        // Clicks toggleables 0, 1 and 2 in tree order. The three checks that follow all expect
        // false, so they do not depend on which switch sits at which index.
        repeat(3) { compose.onAllNodes(isToggleable())[it].performScrollTo().performClick() }
        stored(P.weekdayHeaderEnabledFlow(app), false)
        stored(P.bottomBarIconsEnabledFlow(app), false)
        stored(P.taskFabEnabledFlow(app), false)
    }

    @Test
    fun dialogRowsStoreRoundnessTimeAndLeadDays() {
        row("Скругление плиток")
        // Sets the slider directly through its SetProgress semantics action to 0.5.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        click("Сохранить")
        stored(P.calendarTileRoundnessFlow(app), 0.5f)
        row("Время женских уведомлений"); compose.onNodeWithContentDescription("7 hours").performClick(); click("Сохранить")
        // Only the hour is checked, because the clock tap sets just the hour.
        compose.waitUntil(20_000) { runBlocking { P.femaleNotificationTimeFlow(app).first() }.hour == 7 }
        row("Напоминать о днях рождения"); click("За 3 дн."); click("Сохранить")
        // The stored set must be exactly {3}, so the tap must leave no other lead day selected.
        stored(P.birthdayReminderLeadDaysFlow(app), setOf(3))
    }

    @Test
    fun securityRowAsksForACalendarThenStoresTheChosenOnesAndTurnsOff() {
        val calendar = runBlocking { loadCalendars(app).first() }
        row("Защита"); click("Выбранные календари"); click("Сохранить")
        // Saving "Выбранные календари" with no calendar chosen keeps the dialog open with this
        // message.
        compose.onNodeWithText("Выберите хотя бы один календарь").assertExists()
        // The first loaded calendar is chosen by its title, and saving now succeeds.
        click(calendar.title); click("Сохранить")
        // Scope and protected ids are paired so both must match in one poll.
        stored(P.securitySettingsFlow(app).map { it.scope to it.protectedCalendarIds }, SecurityLockScope.Calendars to setOf(calendar.id))
        // The dialog's "Выкл." is the last of the two (the row shows the current scope too).
        row("Защита"); compose.onAllNodesWithText("Выкл.").onLast().performClick(); click("Сохранить"); click("Отключить")
        stored(P.securitySettingsFlow(app).map { it.scope }, SecurityLockScope.None)
    }
}
