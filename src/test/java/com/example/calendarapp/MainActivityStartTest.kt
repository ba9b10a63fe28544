package com.example.calendarapp

import android.Manifest
import android.security.keystore.AndroidKeyStoreStandIn
import com.yandex.disk.YandexDiskStandInServer
import fateapi.FatePredictionStandInServer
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
        }
    }

    @Test
    fun startsToTheMainCalendarAndTheDrawerOpensAScreen() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR)
        waitForText("Далее")
        show("welcome")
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
        val holdMs = (System.getProperty("calendarapp.start.holdSeconds") ?: "0").toLong() * 1000
        val end = System.currentTimeMillis() + holdMs
        while (System.currentTimeMillis() < end) rule.mainClock.advanceTimeBy(1_000)
        // Year browsing: the header's arrow turns the calendar to the next year.
        rule.onNodeWithContentDescription("Следующий год").performClick()
        waitForText("${java.time.Year.now().value + 1}")

        rule.onNodeWithContentDescription("Меню").performClick()
        rule.waitForIdle()
        rule.onNodeWithText("Что нового").performClick()
        // The main screen (its menu button) is left for the screen the drawer item names.
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("Меню").fetchSemanticsNodes().isEmpty() }
        show("drawer-screen")
    }

    private fun waitForText(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun show(name: String) {
        rule.waitForIdle()
        val texts = rule.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
                .mapNotNull { node -> node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") }
        }
        println("[$name] " + texts.joinToString(" | "))
        rule.runOnUiThread {
            val view = rule.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val image = BufferedImage(bitmap.width, bitmap.height, BufferedImage.TYPE_INT_ARGB)
            for (y in 0 until bitmap.height) for (x in 0 until bitmap.width) image.setRGB(x, y, bitmap.getPixel(x, y))
            ImageIO.write(image, "png", File("target/start-$name.png").apply { parentFile.mkdirs() })
        }
    }
}
