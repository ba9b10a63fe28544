/*
 * Tests two backup screens. Toggling the auto-backup switch on and then off enqueues and then
 * cancels the unique WorkManager job "calendar_app_auto_backup". Creating a manual archive makes
 * the screen list the one archive that AutoBackupManager.listManualBackups returns. The startup
 * provider is touched before the switch test so that WorkManager is initialised.
 */
package com.example.calendarapp.core.ui.screens.backup

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.example.calendarapp.core.data.backup.AutoBackupManager
import com.example.calendarapp.withComposeHost
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocalBackupScreensTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    // Effects run on the main thread, as on a device: the screens toast after their IO work.
    val compose = createComposeRule(StandardTestDispatcher())

    @get:Rule
    val rules: RuleChain = withComposeHost(compose)

    @Test
    fun autoBackupSwitchQueuesAndCancelsTheDailyWork() {
        // get() blocks on the future and returns every WorkInfo recorded under the unique name.
        fun dailyWork() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("calendar_app_auto_backup").get()
        // Robolectric creates manifest providers lazily; touching the startup provider runs the
        // WorkManager initializer the manifest registers, as process start does on a device.
        app.contentResolver.acquireContentProviderClient("com.example.calendarapp.androidx-startup")!!.close()
        compose.setContent { AutoBackupSettingsScreen(onBack = {}) }
        // The first toggleable node is the auto-backup switch.
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        // singleOrNull stays null until the work exists. The wait passes once exactly one job is
        // ENQUEUED.
        compose.waitUntil(20_000) { dailyWork().singleOrNull()?.state == WorkInfo.State.ENQUEUED }
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        // Uses single(): the cancelled job is still reported with state CANCELLED, and an empty
        // list here would throw.
        compose.waitUntil(20_000) { dailyWork().single().state == WorkInfo.State.CANCELLED }
    }

    @Test
    fun createdArchiveIsInTheList() {
        compose.setContent { BackupCreateScreen(onBack = {}) }
        // "Создать" must be both present and enabled before it is clicked.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Создать") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // Invokes the node's OnClick semantics action directly rather than sending a touch.
        compose.onNodeWithText("Создать").performSemanticsAction(SemanticsActions.OnClick)
        // Matches the completion text as a substring.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Архив создан в", substring = true).fetchSemanticsNodes().isNotEmpty() }
        val archives = runBlocking { AutoBackupManager.listManualBackups(app) }
        // Exactly one archive exists after the creation, and its name must be shown on screen.
        compose.onNodeWithText(archives.single().name).assertExists()
    }
}
