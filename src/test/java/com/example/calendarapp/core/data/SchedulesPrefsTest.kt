/*
 * Covers schedule storage in SchedulesPrefs together with the app-level add, replace and delete
 * actions, and the decoding of older stored JSON. Deleting a schedule must also strip its id from
 * the ScheduleCalendar that referenced it, both from scheduleIds and from the week-start map.
 */
package com.example.calendarapp.core.data

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.example.calendarapp.addScheduleAction
import com.example.calendarapp.core.models_calendar.ScheduleCalendar
import com.example.calendarapp.core.ui.screens.schedules.ScheduleBellRow
import com.example.calendarapp.core.ui.screens.schedules.ScheduleLessonCell
import com.example.calendarapp.core.ui.screens.schedules.ScheduleType
import com.example.calendarapp.core.ui.screens.schedules.UserScheduleDraft
import com.example.calendarapp.core.ui.screens.schedules.scheduleRowsForDate
import com.example.calendarapp.deleteScheduleAction1
import com.example.calendarapp.replaceSchedulesAction
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SchedulesPrefsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun createEditLessonAndDeleteSchedule() = runBlocking {
        // A draft with one 8:30–9:15 bell and one lesson keyed "0:0".
        val draft = UserScheduleDraft(
            title = "5А",
            bells = listOf(ScheduleBellRow(LocalTime.of(8, 30), LocalTime.of(9, 15))),
            mainLessons = mapOf("0:0" to ScheduleLessonCell(subject = "Алгебра"))
        )
        // addScheduleAction takes the current list wrapped in Compose state, and afterwards
        // storage must hold exactly the draft.
        addScheduleAction(context, draft, mutableStateOf(SchedulesPrefs.getSchedules(context)))
        assertEquals(listOf(draft), SchedulesPrefs.getSchedules(context))

        val edited = draft.copy(mainLessons = mapOf("0:0" to ScheduleLessonCell(subject = "Геометрия", cabinet = "12")))
        // replaceSchedulesAction swaps the whole list. The edited copy keeps the draft's id, so it
        // replaces the draft instead of adding a schedule.
        replaceSchedulesAction(context, listOf(edited))
        assertEquals(listOf(edited), SchedulesPrefs.getSchedules(context))

        // A calendar pointing at the schedule is saved first, so the cleanup on delete can be
        // checked.
        saveCalendars(context, listOf(scheduleCalendar(draft.id)))
        deleteScheduleAction1(context, draft.id)
        assertTrue(SchedulesPrefs.getSchedules(context).isEmpty())
        val calendar = loadCalendars(context).filterIsInstance<ScheduleCalendar>().single()
        // Both the id list and the week-start map lose the deleted schedule.
        assertTrue(calendar.scheduleIds.isEmpty() && calendar.scheduleWeekStarts.isEmpty())
    }

    @Test
    fun legacyRowsGetStableIdsAndKeepTheirCompletions() {
        // Raw JSON in an older layout: a University type, and custom rows given only a start and a
        // title.
        val raw = """[{"id":"s1","type":"University","customPeriod":"Day"},
            {"id":"s2","type":"Custom","customTrackDone":true,
             "customDayRows":[{"start":"08:30","title":" Зарядка "}],
             "customCompletions":{"2026-12-07:day:0:08:30:Зарядка":true}}]"""
        val (school, custom) = SchedulesPrefs.decodeSchedulesFromJson(raw)
        // The University type is read as School.
        assertEquals(ScheduleType.School, school.type)
        // Decoding the same text again yields equal rows, so the ids given to the rows are stable.
        assertEquals(custom.customDayRows, SchedulesPrefs.decodeSchedulesFromJson(raw)[1].customDayRows)
        // The row still matches the stored completion for 7 December at 08:30, although its title
        // carries surrounding spaces.
        assertTrue(scheduleRowsForDate(custom, LocalDate.of(2026, 12, 7)).single().done)
        // Text that is not JSON decodes to an empty list instead of throwing.
        assertTrue(SchedulesPrefs.decodeSchedulesFromJson("not json").isEmpty())
    }

    /**
     * A calendar listing the schedule with week start 2026-12-07.
     */
    private fun scheduleCalendar(scheduleId: String) = ScheduleCalendar(
        id = "c1", title = "Уроки", iconName = "school", enabled = true,
        activeTile = "#FFFFFF", pastTile = "#EEEEEE", emptyTile = "#DDDDDD",
        textActive = "#000000", textPast = "#555555", todayBorder = "#FF0000",
        scheduleIds = listOf(scheduleId), scheduleWeekStarts = mapOf(scheduleId to "2026-12-07")
    )
}
