package com.example.calendarapp.core.ui.header

import org.junit.Assert.assertEquals
import org.junit.Test

class HeaderImageTransformTest {
    /**
     * A 400x200 image into a 100x100 crop.
     */
    private fun clamp(t: HeaderImageTransform) = clampHeaderImageTransform(400, 200, 100f, 100f, t)

    @Test
    fun imageAlwaysCoversTheCrop() {
        // 400x200 cover-fits a 100x100 crop as 200x100: scale below 1 is raised, above 8 capped,
        // and the centre may move only as far as the overhang allows.
        val small = clamp(HeaderImageTransform(scale = 0.5f, offsetXFraction = 3f, offsetYFraction = -3f))
        assertEquals(1f, small.scale, 1e-4f)
        // 100 of horizontal overhang allows 0.5 either way; with none vertically, Y goes to 0.
        assertEquals(0.5f, small.offsetXFraction, 1e-4f)
        assertEquals(0f, small.offsetYFraction, 1e-4f)
        assertEquals(8f, clamp(HeaderImageTransform(scale = 20f)).scale, 1e-4f)
    }

    @Test
    fun rotationIsNormalisedAndRaisesTheMinimumScale() {
        // Image and crop are the same size, so unturned the minimum scale is 1.
        val turned = clampHeaderImageTransform(200, 100, 200f, 100f, HeaderImageTransform(rotationDegrees = 450f))
        assertEquals(90f, turned.rotationDegrees, 1e-3f)
        // Turned a quarter, a 200x100 image in a 200x100 crop is only 100 wide, so it must double.
        assertEquals(2f, turned.scale, 1e-3f)
        // Angles fold into a range around zero, so 190 becomes -170.
        assertEquals(-170f, clamp(HeaderImageTransform(rotationDegrees = 190f)).rotationDegrees, 1e-3f)
        // Turned 45 degrees, a square image must grow by the square root of 2 to leave no empty corner.
        assertEquals(1.4142f, clampHeaderImageTransform(100, 100, 100f, 100f, HeaderImageTransform(rotationDegrees = 45f)).scale, 1e-3f)
    }
}
