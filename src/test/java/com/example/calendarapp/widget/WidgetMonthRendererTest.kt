/*
 * Checks the day cells that buildWidgetDayRenderModels lays out for March 2026 of a female-cycle
 * calendar. One logged period date, a fixed today and one indicator date go in. The result is a
 * six-week grid, checked per day for padding, background, border and indicator.
 */
package com.example.calendarapp.widget

import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import com.example.calendarapp.core.data.CalendarDataStorage.CalendarDataMap
import com.example.calendarapp.core.data.CalendarDataStorage.CalendarEntry
import com.example.calendarapp.core.models_calendar.FemaleCalendar
import java.time.LocalDate
import java.time.YearMonth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class WidgetMonthRendererTest {
    @Test
    fun gridPadsTheMonthColoursLoggedDaysAndMarksToday() {
        val calendar = FemaleCalendar(
            "f", "Цикл", "Heart", activeTile = "#FDEA09", pastTile = "#FFF7D3", emptyTile = "#FFFFFF",
            textActive = "#4D4D4D", textPast = "#B9B4B4", todayBorder = "#818181",
            cycleLength = 28, periodLength = 5, factualColor = "#FF5A8C", predictedColor = "#FFC1D3"
        )
        // factualPeriods is a JSON array of date strings; here it holds one entry, 2 March 2026.
        val data = CalendarDataMap(
            mutableMapOf("f" to CalendarEntry(extra = mutableMapOf("factualPeriods" to "[\"2026-03-02\"]")))
        )
        val models = buildWidgetDayRenderModels(
            ApplicationProvider.getApplicationContext(), YearMonth.of(2026, 3), calendar, data,
            today = LocalDate.of(2026, 3, 10), indicatorDates = setOf(LocalDate.of(2026, 3, 20))
        )
        // 42 cells are six weeks of seven days, padding included.
        assertEquals(42, models.size)
        // March 2026 starts on a Sunday, so the Monday-first grid opens with six padding cells.
        assertNull(models[5].date)
        assertEquals(LocalDate.of(2026, 3, 1), models[6].date)
        // Padding cells have a null date, so they are dropped before the days are keyed by day of
        // month.
        val byDate = models.filter { it.date != null }.associateBy { it.date!!.dayOfMonth }
        // Day 2, the logged date, takes the factual colour, while day 3 takes the plain active
        // tile.
        assertEquals(Color.parseColor("#FF5A8C"), byDate.getValue(2).backgroundColor)
        assertEquals(Color.parseColor("#FDEA09"), byDate.getValue(3).backgroundColor)
        // Only today, the 10th, gets a border, and only the listed indicator date, the 20th, gets
        // an indicator.
        assertNotNull(byDate.getValue(10).borderColor)
        assertNull(byDate.getValue(11).borderColor)
        assertNotNull(byDate.getValue(20).indicatorColor)
        assertNull(byDate.getValue(21).indicatorColor)
    }
}
