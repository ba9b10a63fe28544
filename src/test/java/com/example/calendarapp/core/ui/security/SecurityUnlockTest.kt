/*
 * Checks that a PIN-protected calendar opens only with the right PIN. Settings in Calendars scope
 * guard only the listed ids and need no app-wide lock. A wrong PIN shows an error and skips the
 * unlock callback, and the right PIN calls it exactly once.
 */
package com.example.calendarapp.core.ui.security

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.example.calendarapp.core.data.AppSettingsPrefs
import com.example.calendarapp.core.data.SecurityLockScope
import com.example.calendarapp.core.data.SecurityLockType
import com.example.calendarapp.core.data.SecuritySettings
import com.example.calendarapp.withComposeHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SecurityUnlockTest {
    val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = withComposeHost(compose)

    @Test
    fun wrongPinKeepsLockedCalendarClosed() {
        // Calendars scope with the set {"c1"}: the asserts below show that only listed ids are
        // protected and that no app lock is required.
        val settings = SecuritySettings(
            SecurityLockScope.Calendars, setOf("c1"), SecurityLockType.Pin, AppSettingsPrefs.hashPin("1234")
        )
        assertTrue(settings.isCalendarProtected("c1"))
        assertFalse(settings.isCalendarProtected("c2"))
        assertFalse(settings.requiresAppLock())
        // Counts calls of the unlock callback: a wrong PIN must leave it at 0, and the right PIN
        // must bring it to exactly 1.
        var unlocked = 0
        compose.setContent {
            SecurityUnlockDialog(settings, SecurityUnlockTarget.Calendar("c1", "Работа"), true, { unlocked++ }, {})
        }
        val field = compose.onNode(hasSetTextAction())
        field.performTextInput("9999")
        compose.onNodeWithText("Открыть").performClick()
        compose.onNodeWithText("Неверный PIN.").assertExists()
        assertEquals(0, unlocked)

        // performTextInput appends, so without clearing, the field would hold "99991234" and fail
        // again.
        field.performTextClearance()
        field.performTextInput("1234")
        compose.onNodeWithText("Открыть").performClick()
        // runOnIdle lets the click and its callback finish before the counter is read.
        compose.runOnIdle { assertEquals(1, unlocked) }
    }
}
