package com.example.calendarapp

import android.Manifest
import android.content.ComponentName
import android.os.Bundle
import android.security.keystore.AndroidKeyStoreStandIn
import com.example.calendarapp.core.data.WhatsNewPrefs
import com.yandex.disk.YandexDiskStandInServer
import fateapi.FatePredictionStandInServer
import io.appmetrica.analytics.internal.AppMetricaService
import io.appmetrica.analytics.internal.IAppMetricaService
import java.util.concurrent.CopyOnWriteArrayList
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

// The start of the app: MainActivity under Robolectric, first run through consent to the main
// calendar, then the drawer. Prints the texts on screen and saves target/start-*.png.
// -Dcalendarapp.start.holdSeconds=N keeps the main screen resumed N more seconds.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class MainActivityStartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    companion object {
        // The stand-ins of stubs/ run beside the app, and the settings point the app at them.
        @JvmStatic
        @BeforeClass
        fun startStandIns() {
            AndroidKeyStoreStandIn.install()
            System.setProperty("calendarapp.fate.endpoint", FatePredictionStandInServer().endpoint)
            System.setProperty("calendarapp.yandex.disk.api", YandexDiskStandInServer().baseUrl)
            // A key made for this machine; AppMetrica refuses the maker's placeholder.
            System.setProperty("calendarapp.appmetrica.apiKey", "5c0ffee0-1234-4cde-8f00-ca1e0da7a000")
        }
    }

    // On a device AppMetrica's reporting service runs in a process of its own; here the test binds a
    // receiver in its place and keeps each report the app sends.
    private val reports = CopyOnWriteArrayList<String>()

    private fun receiveAnalyticsReports() {
        val app = RuntimeEnvironment.getApplication()
        // This is bound before consent is accepted, so no report sent after consent is missed.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, AppMetricaService::class.java), object : IAppMetricaService.Stub() {
            override fun resumeUserSession(data: Bundle) = Unit
            override fun pauseUserSession(data: Bundle) = Unit
            override fun reportData(type: Int, data: Bundle) {
                // Without this class loader, unparcelling the bundle may fail to find the report's
                // class.
                data.classLoader = javaClass.classLoader
                // Reports are kept as text so the final wait can search them for substrings.
                reports += "${data.get("CounterReport.Object")}"
            }
        })
    }

    @Test
    fun startsToTheMainCalendarAndTheDrawerOpensAScreen() {
        // The permission is granted up front, so the app finds it already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR)
        receiveAnalyticsReports()
        waitForText("Далее")
        show("welcome")
        // The number of welcome pages is not fixed, so the test pages until the accept button
        // appears.
        while (rule.onAllNodesWithText("Принять").fetchSemanticsNodes().isEmpty()) {
            rule.onNodeWithText("Далее").performClick()
            rule.waitForIdle()
        }
        rule.onNodeWithText("Принять").performClick()
        rule.waitUntil(20_000) { rule.onAllNodesWithContentDescription("Меню").fetchSemanticsNodes().isNotEmpty() }
        // First run offers the tour over the calendar; declining it finishes the tour.
        waitForText("Нет, спасибо")
        rule.onNodeWithText("Нет, спасибо").performClick()
        show("main")
        // A missing property means 0, and a value that is not a number makes toLong throw.
        val holdMs = (System.getProperty("calendarapp.start.holdSeconds") ?: "0").toLong() * 1000
        val end = System.currentTimeMillis() + holdMs
        // Each pass advances the compose clock one second, so the app runs through far more than N
        // seconds of its own time.
        while (System.currentTimeMillis() < end) rule.mainClock.advanceTimeBy(1_000)
        // Year browsing: the header's arrow turns the calendar to the next year.
        rule.onNodeWithContentDescription("Следующий год").performClick()
        // The expected year comes from the machine's clock, so the calendar must open on the
        // current year.
        waitForText("${java.time.Year.now().value + 1}")

        rule.onNodeWithContentDescription("Меню").performClick()
        rule.waitForIdle()
        // The release note is new to this user: the drawer's dot shows until the page is opened.
        val whatsNewDot = WhatsNewPrefs.showDotFlow(rule.activity)
        // The flag is read before the page opens, so true proves the dot was shown.
        assertTrue(runBlocking { whatsNewDot.first() })
        rule.onNodeWithText("Что нового").performClick()
        // The main screen (its menu button) is left for the screen the drawer item names.
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("Меню").fetchSemanticsNodes().isEmpty() }
        // The test waits here because clearing the flag may land after the screen has already
        // changed.
        rule.waitUntil(10_000) { !runBlocking { whatsNewDot.first() } }
        show("drawer-screen")
        // "Принять" started analytics: the screen change is reported.
        rule.waitUntil(20_000) { reports.any { "event: screen_open" in it && "whats_new" in it } }
    }

    private fun waitForText(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun show(name: String) {
        rule.waitForIdle()
        // This walks every root level by level and collects each node's Text values, and an empty
        // level ends the walk.
        val texts = rule.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
                .mapNotNull { node -> node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") }
        }
        println("[$name] " + texts.joinToString(" | "))
        // Drawing the decor view has to happen on the UI thread.
        rule.runOnUiThread {
            val view = rule.activity.window.decorView
            // createBitmap throws on a zero width or height, so the window must already be laid
            // out.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val image = BufferedImage(bitmap.width, bitmap.height, BufferedImage.TYPE_INT_ARGB)
            // Both sides use ARGB ints, so the pixels are copied one by one.
            for (y in 0 until bitmap.height) for (x in 0 until bitmap.width) image.setRGB(x, y, bitmap.getPixel(x, y))
            // The path is relative to the working directory, and mkdirs creates target/ when it is
            // missing.
            ImageIO.write(image, "png", File("target/start-$name.png").apply { parentFile.mkdirs() })
        }
    }
}
