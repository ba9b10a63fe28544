/*
 * Checks the alarm ReminderScheduler sets against the trigger that
 * CalendarDataStorage.nextReminderTriggerDateTime computes for the same reminder. It also checks
 * that scheduling the same reminder again replaces or clears the earlier alarm, using the shadow
 * AlarmManager.
 */
package com.example.calendarapp.core.notifications

import android.app.AlarmManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.calendarapp.core.data.CalendarDataStorage
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ReminderSchedulerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java))

    /**
     * Converts a local date-time in the system zone to epoch milliseconds, the unit of
     * triggerAtTime.
     */
    private fun millis(at: LocalDateTime) = at.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    @Test
    fun alarmIsSetForTheNextOccurrenceLessTheAdvance() {
        // Starting two weeks back puts the next weekly occurrence on the start's weekday, today or
        // later.
        val start = LocalDate.now().minusWeeks(2)
        val weekly = CalendarDataStorage.Reminder(id = "w", title = "Планёрка", initialDate = start.toString(),
            time = "09:00", repeatMode = "weekly", advanceMinutes = 15)
        ReminderScheduler.scheduleReminder(context, "base", weekly)
        // The trigger already has the advance taken off: an occurrence at 09:00 gives 08:45.
        // Adding the 15 minutes back must land on the start's weekday.
        val expected = CalendarDataStorage.nextReminderTriggerDateTime(weekly)!!
        assertEquals(start.dayOfWeek, expected.plusMinutes(15).dayOfWeek)
        // nextScheduledAlarm is the earliest pending alarm, here the only one.
        assertEquals(millis(expected), alarms.nextScheduledAlarm!!.triggerAtTime)
    }

    @Test
    fun disabledOrFinishedReminderLeavesNoAlarm() {
        val tomorrow = LocalDate.now().plusDays(1).toString()
        val once = CalendarDataStorage.Reminder(id = "o", title = "Врач", initialDate = tomorrow, time = "10:30")
        ReminderScheduler.scheduleReminder(context, "base", once)
        // A future one-off reminder leaves exactly one alarm.
        assertEquals(1, alarms.scheduledAlarms.size)
        // Rescheduling the same reminder disabled cancels the earlier alarm.
        ReminderScheduler.scheduleReminder(context, "base", once.copy(enabled = false))
        assertNull(alarms.nextScheduledAlarm)
        // A one-time reminder in the past has no next trigger.
        ReminderScheduler.scheduleReminder(context, "base", once.copy(initialDate = "2020-01-01"))
        assertNull(alarms.nextScheduledAlarm)
    }
}
