/*
 * Checks reorderCalendarIdsForDrag, which takes the dragged calendar and its drop x against tab
 * centres, then checks that reorderAndSaveCalendars persists the new order. The test writes three
 * calendars to storage and puts back the ones found before it at the end.
 */
package com.example.calendarapp.core.ui.bars

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.example.calendarapp.core.data.loadCalendars
import com.example.calendarapp.core.data.saveCalendars
import com.example.calendarapp.core.models_calendar.CalendarDefaults
import com.example.calendarapp.core.ui.screens.reorderAndSaveCalendars
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CalendarReorderTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun calendarDraggedInTheBottomBarKeepsItsNewPlace() = runBlocking {
        // Kept so the stored calendars can be restored once the test is done.
        val before = loadCalendars(context)
        val main = CalendarDefaults.defaultMain()
        // Three calendars that differ only in id.
        saveCalendars(context, listOf(main, main.copy(id = "b"), main.copy(id = "c")))
        val calendars = mutableStateOf(loadCalendars(context))
        val ids = calendars.value.map { it.id }
        // Tab centres at 50, 150 and 250, one hundred apart.
        val layout = ids.mapIndexed { i, id -> CalendarDragItemLayout(id, 100f * i + 50f) }
        // Dropped left of the first tab's centre, the last calendar moves to the front.
        val order = reorderCalendarIdsForDrag(ids, ids.last(), 10f, layout)
        assertEquals(listOf(ids.last()) + ids.dropLast(1), order)
        // Dropped past every tab, it goes to the end; an unknown id changes nothing.
        assertEquals(ids.drop(1) + ids.first(), reorderCalendarIdsForDrag(ids, ids.first(), 1e6f, layout))
        assertEquals(ids, reorderCalendarIdsForDrag(ids, "none", 10f, layout))

        // Given the new order, it is expected to update the state and storage, which loadCalendars
        // then returns in that order.
        reorderAndSaveCalendars(order, context, calendars)
        assertEquals(order, loadCalendars(context).map { it.id })
        saveCalendars(context, before)
    }
}
