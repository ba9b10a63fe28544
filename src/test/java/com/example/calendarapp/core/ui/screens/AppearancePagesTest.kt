/*
 * Checks the appearance settings at two levels. One test navigates MySettingsScreen to the header
 * page and saves a solid header style. The other calls the background-file helpers directly with
 * hand-made Compose states that those helpers share. applyCalendarBackgroundFile turns a picked
 * file into a draft change or a message, saveCalendarBackgroundSettings stores the draft and adds
 * the image to the list, and deleteCalendarBackgroundImage removes it from the list and from file
 * storage. Native graphics mode lets Bitmap encode a real PNG for the helper to accept.
 */
package com.example.calendarapp.core.ui.screens

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.example.calendarapp.core.data.AppSettingsPrefs
import com.example.calendarapp.core.ui.background.CalendarBackgroundFileStorage
import com.example.calendarapp.core.ui.background.StoredCalendarBackgroundImage
import com.example.calendarapp.core.ui.header.HeaderFilePreviewState
import com.example.calendarapp.core.ui.theme.CalendarBackgroundSettings
import com.example.calendarapp.core.ui.theme.CalendarBackgroundStyleMode
import com.example.calendarapp.core.ui.theme.HeaderStyleMode
import com.example.calendarapp.withComposeHost
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application::class)
class AppearancePagesTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = withComposeHost(compose)

    @Test
    fun headerStyleSetOnTheHeaderPageIsStoredAndReadBack() {
        // The screen's callbacks are no-ops; only what it writes to AppSettingsPrefs is checked.
        compose.setContent { MySettingsScreen({}, null, {}, {}, {}, {}) }
        compose.onNodeWithText("Шапка").performScrollTo().performClick()
        // The header page composes after navigation, so the test waits for its "Цвет шапки" option
        // before tapping it.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Цвет шапки").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Цвет шапки").performClick()
        compose.onNodeWithText("Сохранить").performClick()
        // Polls the first value the settings flow emits until its styleMode reads Solid, which
        // shows the save reached storage.
        compose.waitUntil(5_000) {
            runBlocking { AppSettingsPrefs.headerStyleSettingsFlow(context).first().styleMode == HeaderStyleMode.Solid }
        }
    }

    @Test
    fun pickedBackgroundFileIsStoredAndDeleteRemovesIt() = runBlocking {
        // The draft starts from default settings, whose styleMode the first check shows to be
        // Gradient.
        val draft = mutableStateOf<CalendarBackgroundSettings?>(CalendarBackgroundSettings())
        val message = mutableStateOf<String?>(null)
        // "old" is a non-null starting selection, so the later change to null is visible.
        val selected = mutableStateOf<String?>("old")
        val preview = mutableStateOf<HeaderFilePreviewState?>(null)
        val images = mutableStateOf(emptyList<StoredCalendarBackgroundImage>())
        // A file that is no image leaves the draft and selection alone and says so.
        val text = File(context.cacheDir, "note.txt").apply { writeText("no image") }
        applyCalendarBackgroundFile(context, Uri.fromFile(text), message, draft, selected, preview)
        assertEquals(CalendarBackgroundStyleMode.Gradient, draft.value?.styleMode)
        assertEquals("old", selected.value)
        assertNotNull(message.value)

        val png = File(context.cacheDir, "bg.png")
        // A 40x80 red bitmap written as PNG at quality 100 gives a file that decodes as a real
        // image.
        png.outputStream().use { Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        applyCalendarBackgroundFile(context, Uri.fromFile(png), message, draft, selected, preview)
        // An accepted image clears the previous selection.
        assertNull(selected.value)
        saveCalendarBackgroundSettings(context, draft, preview, images)
        val stored = AppSettingsPrefs.calendarBackgroundSettingsFlow(context).first()
        assertEquals(CalendarBackgroundStyleMode.File, stored.styleMode)
        // After saving, the image list holds exactly one entry, and its id is the file id recorded
        // in the stored settings.
        assertEquals(listOf(stored.fileImageId), images.value.map { it.id })

        // The stored mode is File, so fileImageId is expected to be set. Deleting by that id
        // empties the list, and getImageFile returns null for it afterwards.
        deleteCalendarBackgroundImage(context, stored.fileImageId!!, images)
        assertTrue(images.value.isEmpty())
        assertNull(CalendarBackgroundFileStorage.getImageFile(context, stored.fileImageId))
    }
}
