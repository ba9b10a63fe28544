/*
 * Checks how buildHeaderAppearanceColors turns header style settings and a chrome colour set into
 * header colours: whether the header counts as dark, the pattern overlay, and the text and icon
 * colours. It also checks that a calendar background in File mode takes its reference colour from
 * the last non-file style.
 */
package com.example.calendarapp.core.ui.theme

import android.app.Application
import androidx.compose.ui.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HeaderAppearanceTest {
    /**
     * The colours are positional. The test relies on the one used as the header surface being
     * black.
     */
    private val chrome = AppChromeColors(
        Color.White, Color.White, Color.White, Color(0xFF000000), Color.Gray, Color.Black, Color.Gray,
        Color.Gray, Color.White, Color.Gray, Color.White, Color.Black, Color.Gray, Color.Gray,
        Color.Yellow, Color.Yellow, Color.White, Color.White, Color.White, Color.Yellow, Color.Red
    )

    @Test
    fun headerDarknessFollowsItsStyle() {
        // A solid #202020 header is dark, while default settings give a light header with this
        // chrome.
        assertTrue(buildHeaderAppearanceColors(chrome, HeaderStyleSettings(styleMode = HeaderStyleMode.Solid, solidColorHex = "#202020")).isDark)
        assertFalse(buildHeaderAppearanceColors(chrome, HeaderStyleSettings()).isDark)
        // Pattern mode measures the chrome's header surface (black here) and darkens the pattern.
        val pattern = buildHeaderAppearanceColors(chrome, HeaderStyleSettings(styleMode = HeaderStyleMode.Pattern))
        assertTrue(pattern.isDark)
        assertEquals(Color.Black.copy(alpha = 0.28f), pattern.backgroundOverlay)
        // A file header takes the stored flag, not the colours of the last style.
        assertTrue(buildHeaderAppearanceColors(chrome, HeaderStyleSettings(styleMode = HeaderStyleMode.File, fileIsDarkBackground = true)).isDark)
    }

    @Test
    fun chosenTextColourWinsAndBadHexFallsBack() {
        // The valid red text colour is used as is. The unparseable buttons colour falls back to a
        // fixed dark grey, 0xFF2C2C2C, which is not one of the chrome's colours.
        val custom = buildHeaderAppearanceColors(chrome, HeaderStyleSettings(headerTextColorHex = "#FF0000", headerButtonsColorHex = "nonsense"))
        assertEquals(Color.Red, custom.contentColor)
        assertEquals(Color(0xFF2C2C2C), custom.iconTint)
    }

    @Test
    fun fileBackgroundReferenceUsesLastOtherStyle() {
        val settings = CalendarBackgroundSettings(
            styleMode = CalendarBackgroundStyleMode.File,
            lastNonFileStyleMode = CalendarBackgroundStyleMode.Solid,
            solidColorHex = "#123456"
        )
        // White is only the fallback. The Solid style stored as the last non-file one yields
        // #123456, read as the opaque Color(0xFF123456).
        assertEquals(Color(0xFF123456), settings.referenceColor(Color.White))
    }
}
