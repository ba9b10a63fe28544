/*
 * Checks that a widget open request survives being written into an Intent and read back. Requests
 * missing a required part read back as null.
 */
package com.example.calendarapp.widget

import android.content.Intent
import java.time.LocalDate
import java.time.YearMonth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WidgetOpenRequestTest {
    @Test
    fun requestSurvivesTheIntentAndIncompleteOnesAreDropped() {
        // A DAY target with its date and calendar "base". Equality after the round trip means
        // every compared field is carried.
        val day = WidgetOpenRequest(7L, "base", YearMonth.of(2026, 2), LocalDate.of(2026, 2, 28), WidgetOpenTarget.DAY)
        assertEquals(day, Intent().putWidgetOpenRequest(day).toWidgetOpenRequestOrNull())
        // The tasks screen needs no calendar; a day target needs its day.
        val tasks = day.copy(calendarId = "", selectedDate = null, target = WidgetOpenTarget.TASKS)
        assertEquals(tasks, Intent().putWidgetOpenRequest(tasks).toWidgetOpenRequestOrNull())
        // A DAY target without its date is dropped, as is an Intent that carries no request at
        // all.
        assertNull(Intent().putWidgetOpenRequest(day.copy(selectedDate = null)).toWidgetOpenRequestOrNull())
        assertNull(Intent().toWidgetOpenRequestOrNull())
    }
}
