/*
 * Drives reminder alarms, snooze buttons, the period question and the daily and birthday workers
 * under Robolectric. It judges the results by what the shadow AlarmManager holds and what the
 * shadow NotificationManager has posted. Receivers post and reschedule asynchronously, so most
 * checks poll through await. Workers are built by the work helper through WorkManager's default
 * factory and run once. Each test writes its own reminders or calendars to storage before acting.
 */
package com.example.calendarapp.core.notifications

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.DefaultWorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.example.calendarapp.MainActivity
import com.example.calendarapp.applyReminderOpenRequest
import com.example.calendarapp.core.data.AppSettingsPrefs
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.data.CalendarDataStorage.Reminder
import com.example.calendarapp.core.data.saveCalendars
import com.example.calendarapp.core.models_calendar.FemaleCalendar
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.Executor
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// What the user sees of reminders, period questions and birthdays: alarms and workers post
// notifications, and their buttons and taps lead back into the app.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NotificationDeliveryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter rather than a stored field, so each access wraps the current AlarmManager in its
     * shadow.
     */
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java))
    /**
     * These are the notifications currently shown. Tests use single or singleOrNull to require
     * exactly one.
     */
    private val posted get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
    private val today = LocalDate.now()

    /**
     * Granted before each test so the app's calls that post notifications have the permission.
     */
    @Before
    fun grant() = shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    // Receivers finish on the IO dispatcher: runs the main looper until the condition holds.
    private fun <T : Any> await(value: () -> T?): T {
        // Up to 100 tries 50 ms apart, about five seconds. Each try first drains the main looper
        // so queued work runs. Because repeat and let are inline, the return leaves await itself
        // with the first non-null value.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    /**
     * A missing extra gives the text "null" through Kotlin's nullable toString instead of
     * throwing.
     */
    private val Notification.title get() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private val Notification.text get() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    /**
     * Builds a calendar with a 28-day cycle and a 3-day period. The id goes into the title, which
     * the daily-check test reads back as the notification title.
     */
    private fun female(id: String) = FemaleCalendar(
        id, "Цикл $id", "Heart", activeTile = "#FDEA09", pastTile = "#FFF7D3", emptyTile = "#FFFFFF",
        textActive = "#4D4D4D", textPast = "#B9B4B4", todayBorder = "#818181",
        cycleLength = 28, periodLength = 3, factualColor = "#FF5A8C", predictedColor = "#FFC1D3"
    )

    @Test
    fun alarmPostsTheReminderAndSchedulesItsNextDay() {
        val now = LocalDateTime.now()
        // upsertReminder returns the stored reminder, and that value is what gets scheduled.
        val daily = runBlocking {
            CalendarDataStorage.upsertReminder(context, "base", Reminder(id = "d", title = "Выпить таблетку",
                initialDate = today.toString(), time = "%02d:%02d".format(now.hour, now.minute), repeatMode = "daily"))
        }
        ReminderScheduler.scheduleReminder(context, "base", daily)
        // Firing runs the alarm's PendingIntent. The receiver then both posts the notification and
        // sets the next alarm, so each is awaited.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        assertEquals("Выпить таблетку", await { posted.singleOrNull() }.title)
        val next = await { alarms.peekNextScheduledAlarm() }
        // The expected next trigger is the same minute tomorrow with seconds dropped. For example,
        // a reminder created at 14:07:35 expects 14:07:00 the next day.
        val tomorrow = now.plusDays(1).withSecond(0).withNano(0)
        assertEquals(tomorrow.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), next.triggerAtTime)
    }

    @Test
    fun anAlarmComingLateStillPostsAOneOffReminder() {
        // Set ten minutes ahead so scheduling creates an alarm. The stored copy is then moved five
        // minutes into the past before the alarm fires.
        val soon = LocalDateTime.now().plusMinutes(10)
        val once = runBlocking {
            CalendarDataStorage.upsertReminder(context, "base", Reminder(id = "o", title = "Позвонить маме",
                initialDate = soon.toLocalDate().toString(), time = "%02d:%02d".format(soon.hour, soon.minute)))
        }
        ReminderScheduler.scheduleReminder(context, "base", once)
        // Kept from before the rewrite, so the fired alarm and the stored trigger time disagree.
        val alarm = alarms.peekNextScheduledAlarm()!!
        // An inexact alarm may come minutes after its time: the receiver then reads a trigger 5 minutes ago.
        val past = LocalDateTime.now().minusMinutes(5)
        runBlocking {
            CalendarDataStorage.upsertReminder(context, "base",
                once.copy(initialDate = past.toLocalDate().toString(), time = "%02d:%02d".format(past.hour, past.minute)))
        }
        alarms.fireAlarm(alarm)
        assertEquals("Позвонить маме", await { posted.singleOrNull() }.title)
        // After posting, a one-off reminder is expected to be switched off in storage. takeIf
        // gives null until enabled is false, which keeps await polling.
        await { runBlocking { CalendarDataStorage.getReminder(context, "base", "o") }!!.takeIf { !it.enabled } }
    }

    @Test
    fun snoozingADailyReminderShowsItAgainAndKeepsItsTime() {
        // Two minutes ago today, with a start three days back, so today's occurrence of the daily
        // reminder has already passed.
        val time = LocalDateTime.now().minusMinutes(2)
        val daily = Reminder(id = "s", title = "Полить цветы", initialDate = today.minusDays(3).toString(),
            time = "%02d:%02d".format(time.hour, time.minute), repeatMode = "daily")
        runBlocking { CalendarDataStorage.upsertReminder(context, "base", daily) }
        NotificationHelper.showReminderNotification(context, "base", daily)
        // Sends the PendingIntent of the button titled "10 мин". The next lines expect it to add
        // an alarm and leave the stored reminder unchanged.
        posted.single().actions.first { it.title.toString() == "10 мин" }.actionIntent.send()
        val snoozed = await { alarms.peekNextScheduledAlarm() }
        // Timestamps are zeroed so only the user's fields have to match.
        assertEquals(daily, runBlocking { CalendarDataStorage.getReminder(context, "base", "s") }!!.copy(createdAt = 0, updatedAt = 0))
        alarms.fireAlarm(snoozed)
        assertEquals("Полить цветы", await { posted.singleOrNull() }.title)
        // Waits for an alarm at a time other than the snoozed one, which is the regular trigger
        // set once the snoozed alarm has fired.
        val next = await { alarms.peekNextScheduledAlarm()?.takeIf { it.triggerAtTime != snoozed.triggerAtTime } }
        // Snoozing does not shift the schedule: the next trigger is tomorrow at the original
        // minute.
        val tomorrow = time.plusDays(1).withSecond(0).withNano(0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        assertEquals(tomorrow, next.triggerAtTime)
    }

    @Test
    fun aSnoozedReminderWithAnAdvanceRingsAtTheSnoozeTime() {
        // The 15-minute advance would put the regular trigger at 23:44, so the check below tells a
        // snooze alarm apart from the normal schedule.
        val once = Reminder(id = "a", title = "Забрать посылку", initialDate = today.toString(), time = "23:59", advanceMinutes = 15)
        runBlocking { CalendarDataStorage.upsertReminder(context, "base", once) }
        NotificationHelper.showReminderNotification(context, "base", once)
        // Read before sending. The check allows one minute either way because the receiver reads
        // the clock slightly later.
        val snoozeTime = System.currentTimeMillis() + 10 * 60_000
        posted.single().actions.first { it.title.toString() == "10 мин" }.actionIntent.send()
        assertTrue(abs(await { alarms.peekNextScheduledAlarm() }.triggerAtTime - snoozeTime) < 60_000)
    }

    @Test
    fun tappingTheReminderOpensItInTheApp() {
        // A date years ahead, so the date in the request can only come from the reminder.
        val reminder = Reminder(id = "r", title = "Врач", initialDate = "2027-03-05", time = "10:30")
        NotificationHelper.showReminderNotification(context, "base", reminder)
        // savedIntent is the Intent that Robolectric keeps inside the notification's
        // PendingIntent.
        val opened = shadowOf(posted.single().contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        // The Intent is expected to carry the calendar id, reminder id and date back out.
        val request = opened.toReminderOpenRequestOrNull()!!
        assertEquals(listOf("base", "r", LocalDate.of(2027, 3, 5)), listOf(request.calendarId, request.reminderId, request.date))
        // CalendarApp hands the request to the main screen, on the reminder's year.
        val year = mutableStateOf(2000)
        val screen = mutableStateOf("notes")
        val pending = mutableStateOf<ReminderOpenRequest?>(null)
        applyReminderOpenRequest(request, year, screen, pending)
        assertEquals(listOf(2027, "main", request), listOf(year.value, screen.value, pending.value))
    }

    @Test
    fun yesOnThePeriodQuestionStartsThePeriodToday() {
        val calendar = female("y")
        runBlocking { saveCalendars(context, listOf(calendar)) }
        NotificationHelper.showPeriodNotification(context, "y")
        // The button titled "Да" is the yes answer.
        val yes = posted.single().actions.first { it.title.toString() == "Да" }
        yes.actionIntent.send()
        // The notification is expected to be dismissed. takeIf turns false into null so await
        // keeps polling.
        await { posted.isEmpty().takeIf { it } }
        val days = runBlocking { CalendarDataStorage.getFactualDays(context, "y") }
        // With periodLength 3, today and the next two days become factual days.
        assertEquals(setOf(today, today.plusDays(1), today.plusDays(2)), days)
    }

    // Builds the worker as WorkManager does (through its factory) and runs its work once.
    private inline fun <reified W : CoroutineWorker> work(data: Data = Data.EMPTY): ListenableWorker.Result {
        // Runs each task on the calling thread, so the worker's setup needs no background threads.
        val direct = Executor { it.run() }
        // In order: a fresh id, the input data, no tags, default extras, run attempt 0 and
        // generation 0, then the executors and factory. The two lambdas stand in for the progress
        // and foreground updaters and throw if called.
        val params = WorkerParameters(UUID.randomUUID(), data, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
            direct, Dispatchers.Default, WorkManagerTaskExecutor(direct), DefaultWorkerFactory,
            { _, _, _ -> error("unused") }, { _, _, _ -> error("unused") })
        // Creates the worker by class name through the default factory, the way WorkManager does
        // when no custom factory takes it.
        val worker = DefaultWorkerFactory.createWorkerWithDefaultFallback(context, W::class.java.name, params) as W
        // doWork is a suspend function; runBlocking waits for its Result.
        return runBlocking { worker.doWork() }
    }

    @Test
    fun dailyCheckAsksOnlyCalendarsWithTheQuestionOnAPredictedDay() {
        val asked = female("on")
        val silent = female("off")
        runBlocking {
            saveCalendars(context, listOf(asked, silent))
            for (calendar in listOf(asked, silent)) {
                // Both calendars get a factual period starting 28 days ago, so with a 28-day cycle
                // today is a predicted start for each.
                CalendarDataStorage.setFactualPeriodStart(context, calendar, today.minusDays(28), 3)
            }
            // Only "on" has the question enabled (at 9:00), so the single notification must name
            // that calendar.
            CalendarDataStorage.setPushConfirmSettings(context, "on", true, java.time.LocalTime.of(9, 0))
        }
        work<DailyCheckWorker>()
        val question = posted.single()
        // The title is the calendar's title and the text is the question asking whether the period
        // started today.
        assertEquals(listOf("Цикл on", "Месячные начались сегодня?"), listOf(question.title, question.text))
    }

    @Test
    fun birthdayWorkerNamesTheBirthdaysDueInTheLeadDays() {
        runBlocking {
            // The lead set holds only 3, so only birthdays exactly three days ahead are due.
            AppSettingsPrefs.setBirthdayReminderLeadDays(context, setOf(3))
            // Stored under the birth year, it falls due every year.
            CalendarDataStorage.setBirthday(context, "base", today.plusDays(3).minusYears(30), "Анна")
            // Four days ahead is outside the lead set, so only the first birthday is named.
            CalendarDataStorage.setBirthday(context, "base", today.plusDays(4), "Борис")
        }
        work<BirthdayNotificationWorker>()
        val notice = posted.single()
        assertEquals(listOf("День рождения через 3 дня", "Анна"), listOf(notice.title, notice.text))
    }
}
