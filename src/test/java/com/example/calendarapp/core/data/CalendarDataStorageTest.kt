/*
 * Exercises CalendarDataStorage under Robolectric: reminder repetition and trigger times, factual
 * period days with one symptom state per period, notes written through the sync journal, and work
 * income, expenses and vacations. Each test writes through the storage functions and reads back
 * through the same getters or through the raw calendar data flow, so both the API and the stored
 * JSON layout are checked. Each test uses its own calendar id: rem, cycle, notes or work.
 */
package com.example.calendarapp.core.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.calendarapp.core.data.CalendarDataStorage.CalendarDataMap
import com.example.calendarapp.core.data.CalendarDataStorage.CalendarEntry
import com.example.calendarapp.core.data.CalendarDataStorage.FemaleFactualPeriodState
import com.example.calendarapp.core.data.CalendarDataStorage.Note
import com.example.calendarapp.core.data.CalendarDataStorage.Reminder
import com.example.calendarapp.core.data.CalendarDataStorage.ReminderRepeatMode
import com.example.calendarapp.core.data.sync.CalendarNoteStore
import com.example.calendarapp.core.models_calendar.CalendarDefaults
import com.example.calendarapp.core.models_calendar.WorkCalendar
import com.example.calendarapp.core.models_calendar.WorkVacationEntry
import com.example.calendarapp.core.models_calendar.work_logic.WorkVacationCalculator
import java.time.LocalDate
import java.time.LocalDateTime
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CalendarDataStorageTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Shorthand that parses an ISO date such as 2026-03-03.
     */
    private fun d(s: String) = LocalDate.parse(s)

    @Test
    fun remindersRepeatAndFindTheirNextTrigger() = runBlocking<Unit> {
        // Starts on 5 January at 9:30 and repeats weekly until the 26th. Firing 15 minutes early
        // puts every trigger at 09:15. The mode is written in capitals here.
        val weekly = CalendarDataStorage.upsertReminder(
            context, "rem", Reminder(title = "Планёрка", initialDate = "2026-01-05", time = "9:30",
                repeatMode = "WEEKLY", endDate = "2026-01-26", advanceMinutes = 15)
        )
        // upsertReminder returns the stored reminder with a generated id, and the later lookups
        // use that id.
        assertTrue(weekly.id.isNotBlank())
        assertEquals(weekly, CalendarDataStorage.getReminder(context, "rem", weekly.id))
        // 09:15 on the 12th has passed, so the next alarm is a week later.
        assertEquals(LocalDateTime.parse("2026-01-19T09:15"),
            CalendarDataStorage.nextReminderTriggerDateTime(weekly, LocalDateTime.parse("2026-01-12T09:20")))
        // On the end date, after 09:15, no occurrence remains, so the result is null.
        assertNull(CalendarDataStorage.nextReminderTriggerDateTime(weekly, LocalDateTime.parse("2026-01-26T09:20")))
        // The 13th falls between the weekly occurrences on the 5th, 12th, 19th and 26th.
        assertFalse(CalendarDataStorage.reminderOccursOn(weekly, d("2026-01-13")))

        // The monthly mode is written in lower case, unlike the weekly one above.
        val monthly = weekly.copy(initialDate = "2026-01-31", repeatMode = "monthly", endDate = null)
        // A start on the 31st lands on 28 February, the last day of that month.
        assertTrue(CalendarDataStorage.reminderOccursOn(monthly, d("2026-02-28")))
        // March has a 31st, so the 30th is not an occurrence.
        assertFalse(CalendarDataStorage.reminderOccursOn(monthly, d("2026-03-30")))
        // An unknown stored mode is read as NONE.
        assertEquals(ReminderRepeatMode.NONE, ReminderRepeatMode.fromStorage("sometimes"))
        val once = weekly.copy(repeatMode = "none", endDate = null)
        // A non-repeating reminder occurs only on its initial date, so a week later is false.
        assertFalse(CalendarDataStorage.reminderOccursOn(once, d("2026-01-12")))

        CalendarDataStorage.setReminderEnabled(context, "rem", weekly.id, false)
        val disabled = CalendarDataStorage.getReminder(context, "rem", weekly.id)!!
        // Once disabled, the reminder returns no trigger, even before its first occurrence.
        assertNull(CalendarDataStorage.nextReminderTriggerDateTime(disabled, LocalDateTime.parse("2026-01-06T00:00")))
        CalendarDataStorage.removeReminder(context, "rem", weekly.id)
        // After removal the calendar has no reminders left.
        assertTrue(CalendarDataStorage.getReminders(context, "rem").isEmpty())
    }

    @Test
    fun factualPeriodsToggleAndKeepOneStatePerPeriod() = runBlocking<Unit> {
        // setFactualPeriodStart takes the whole calendar, here a copy of the default main one
        // under the id cycle.
        val calendar = CalendarDefaults.defaultMain().copy(id = "cycle")
        // A 5-day period from the 3rd covers 3..7 March. The 9th is then marked on its own.
        CalendarDataStorage.setFactualPeriodStart(context, calendar, d("2026-03-03"), 5)
        CalendarDataStorage.toggleFactualDay(context, "cycle", d("2026-03-09"))
        CalendarDataStorage.setFemaleFactualPeriodState(context, "cycle", d("2026-03-05"), FemaleFactualPeriodState(pain1to5 = 4))
        // Looked up from the period's first day, the state stored inside the period is found.
        assertEquals(4, CalendarDataStorage.getFemaleFactualPeriodState(context, "cycle", d("2026-03-03"))?.pain)

        // A new start inside the period replaces it: 6..8, joined by the separately marked 9th.
        CalendarDataStorage.setFactualPeriodStart(context, calendar, d("2026-03-06"), 3)
        assertEquals((6..9).map { d("2026-03-0$it") }.toSet(), CalendarDataStorage.getFactualDays(context, "cycle"))
        // Toggling an already marked day unmarks it.
        CalendarDataStorage.toggleFactualDay(context, "cycle", d("2026-03-06"))
        // getFemaleFactualPeriodDays reflects the same marks, now 7..9.
        assertEquals((7..9).map { d("2026-03-0$it") }.toSet(), CalendarDataStorage.getFemaleFactualPeriodDays(context, "cycle"))

        // The 8th and then the 7th get a state inside the same 7..9 period, so the later write, on
        // the 7th, must be the one kept.
        CalendarDataStorage.setFemaleFactualPeriodState(context, "cycle", d("2026-03-08"), FemaleFactualPeriodState(pain1to5 = 3))
        CalendarDataStorage.setFemaleFactualPeriodState(context, "cycle", d("2026-03-07"), FemaleFactualPeriodState(pain1to5 = 2))
        // Asked with the period's bounds, the lookup returns the state written on the 7th, pain 2.
        assertEquals(2, CalendarDataStorage.getFemaleFactualPeriodState(context, "cycle", d("2026-03-07"), d("2026-03-09"))?.pain)
        // The raw extra entry femaleFactualPeriodStates holds a JSON map keyed by ISO date.
        val states = CalendarDataStorage.getCalendarDataFlow(context).first().calendars["cycle"]!!.extra["femaleFactualPeriodStates"]
        // No key remains for the 8th, so writing on the 7th replaced the period's state instead of
        // adding a second one.
        assertFalse("2026-03-08" in CalendarDataStorage.json.decodeFromString<Map<String, FemaleFactualPeriodState>>(states!!))
    }

    @Test
    fun notesWriteThroughTheSyncJournal() = runBlocking<Unit> {
        // Both notes share a date, and the second replaces the first instead of joining it.
        CalendarDataStorage.addNote(context, "notes", Note("2026-03-01", "первая"))
        CalendarDataStorage.addNote(context, "notes", Note("2026-03-01", "вторая"))
        assertEquals(listOf(Note("2026-03-01", "вторая")),
            CalendarDataStorage.getCalendarDataFlow(context).first().calendars["notes"]!!.notes)
        // initialize() throws when the journal and the stored notes disagree.
        CalendarNoteStore(context.calendarDynamicDataStore).initialize()
        // Blank text deletes the note for that date, and the journal check below must still pass.
        CalendarDataStorage.addNote(context, "notes", Note("2026-03-01", " "))
        assertTrue(CalendarDataStorage.getCalendarDataFlow(context).first().calendars["notes"]!!.notes.isEmpty())
        CalendarNoteStore(context.calendarDynamicDataStore).initialize()
    }

    @Test
    fun workMoneyAndVacationPaySumUp() = runBlocking<Unit> {
        // Old whole-ruble amounts read as kopecks; a precise value written later wins.
        CalendarDataStorage.saveCalendarData(context, CalendarDataMap(mutableMapOf("work" to CalendarEntry(
            extra = mutableMapOf("workExtraIncome" to """{"2026-03-02":150,"2026-03-03":7}""")))))
        CalendarDataStorage.setWorkExtraIncome(context, "work", d("2026-03-03"), 999)
        CalendarDataStorage.setWorkExpense(context, "work", d("2026-03-02"), 500)
        val extra = CalendarDataStorage.getCalendarDataFlow(context).first().calendars["work"]!!.extra
        // 150 becomes 15000 kopecks, and the 3rd reads 999 instead of 700.
        assertEquals(mapOf("2026-03-02" to 15000L, "2026-03-03" to 999L), CalendarDataStorage.decodeWorkExtraIncomeMap(extra))
        assertEquals(500L, CalendarDataStorage.getWorkExpense(context, "work", d("2026-03-02")))
        // Setting zero reads back as 0.
        CalendarDataStorage.setWorkExpense(context, "work", d("2026-03-02"), 0)
        assertEquals(0L, CalendarDataStorage.getWorkExpense(context, "work", d("2026-03-02")))

        // 2 days on, 2 off from 1 March: 16 shifts in March, two of them in the 1..4 vacation.
        val hourly = WorkCalendar(id = "work", title = "W", iconName = "Work", enabled = true, activeTile = "", pastTile = "",
            emptyTile = "", textActive = "", textPast = "", todayBorder = "", typeSchedule = "shift", workDayColor = "",
            workNightColor = "", offColor = "", workDaysCount = 2, workNightsCount = 0, offDaysCount = 2, payPerHour = 10000)
        // Income for 1..4 March, with the cycle starting on 1 March and the three remaining
        // collections empty.
        fun income(calendar: WorkCalendar) = WorkVacationCalculator.calculateAutoIncome(
            d("2026-03-01"), d("2026-03-04"), calendar, d("2026-03-01"), emptyList(), emptyMap(), emptyMap())
        // Shifts fall on the 1st and 2nd at 8 hours each: 2 × 8 × 10000 = 160000.
        assertEquals(2 * 8 * 10000L, income(hourly))
        // Monthly pay of 100000 spread over March's 16 shifts gives 6250 per shift, so 12500 for
        // the two shifts in range.
        assertEquals(2 * 100000L / 16, income(hourly.copy(payMode = "monthly", dayPay = 100000)))

        val first = WorkVacationEntry("2026-03-01", "2026-03-04")
        // Upserting an overlapping paid 3..10 vacation merges it with 1..4 into one paid 1..10
        // entry.
        CalendarDataStorage.upsertWorkVacation(context, "work", first)
        CalendarDataStorage.upsertWorkVacation(context, "work", WorkVacationEntry("2026-03-03", "2026-03-10", isPaid = true))
        // Any date inside the merged range, such as the 8th, returns that entry.
        assertEquals(WorkVacationEntry("2026-03-01", "2026-03-10", isPaid = true),
            CalendarDataStorage.getWorkVacationForDate(context, "work", d("2026-03-08")))
    }
}
