/*
 * Exercises the home-screen widget providers through Robolectric's shadow AppWidgetManager, which
 * creates widget instances and returns their rendered views. Each test taps those views, delivers
 * a provider intent or requests a pin, idling the main looper where work is queued. It then reads
 * the outcome from the started activity, TasksPrefs, a per-widget state store or the rendered
 * view. SubscriptionStatusCache is set before the tasks and schedule widgets are used.
 */
package com.example.calendarapp.widget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.example.calendarapp.R
import com.example.calendarapp.core.data.TaskItem
import com.example.calendarapp.core.data.TaskListEntry
import com.example.calendarapp.core.data.TasksPrefs
import com.example.calendarapp.core.data.TasksState
import com.example.calendarapp.core.data.saveCalendars
import com.example.calendarapp.core.models_calendar.CalendarDefaults
import com.example.calendarapp.core.models_calendar.ScheduleCalendar
import com.example.calendarapp.core.store.SubscriptionStatusCache
import java.time.YearMonth
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WidgetProvidersTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Shadow of the real manager for the application context. createWidget returns a widget id,
     * and getViewFor returns that widget's current view.
     */
    private val widgets = shadowOf(AppWidgetManager.getInstance(context))

    @Test
    fun monthDayTapOpensTheAppOnThatDayAndArrowsTurnTheMonth() {
        val id = widgets.createWidget(CalendarMonthWidgetProvider::class.java, R.layout.widget_calendar_month)
        val view = widgets.getViewFor(id)
        val month = YearMonth.now()
        // Day 1 is found in the first week row by its number text, so the test does not depend on
        // the weekday the month starts on.
        val week = view.requireViewById<ViewGroup>(R.id.widget_month_week_1)
        (0 until week.childCount).map(week::getChildAt)
            .first { it.requireViewById<TextView>(R.id.widget_day_number).text == "1" }
            .performClick()
        // The day tap must start an activity whose Intent carries the open request.
        val request = shadowOf(context as Application).nextStartedActivity.toWidgetOpenRequestOrNull()!!
        assertEquals(WidgetOpenTarget.DAY, request.target)
        assertEquals(month.atDay(1), request.selectedDate)
        assertEquals("base", request.calendarId)

        // The title is captured before the tap so the fresh render after it can be compared.
        val title = view.requireViewById<TextView>(R.id.widget_month_title).text
        view.requireViewById<View>(R.id.widget_month_next).performClick()
        // Idling the main looper lets the work queued by the arrow tap run before the stored month
        // and the new title are read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(month.plusMonths(1), CalendarMonthWidgetStateStore.getShownMonth(context, id))
        assertFalse(title == widgets.getViewFor(id).requireViewById<TextView>(R.id.widget_month_title).text)
    }

    @Test
    fun taskToggledFromTheWidgetIsSavedOnlyWithAccess() = runBlocking {
        // Access is off for the first toggle and turned on at 328. The same toggle Intent for task
        // "b" is sent both times.
        SubscriptionStatusCache.update(false)
        val list = TaskListEntry("l", "Дом", items = listOf(TaskItem("a", "Хлеб"), TaskItem("b", "Молоко")))
        TasksPrefs.setState(context, TasksState(listOf(list)), updateWidgets = false)
        val id = widgets.createWidget(TasksWidgetProvider::class.java, R.layout.widget_tasks)
        val toggle = Intent(TasksWidgetProvider.ACTION_TOGGLE_TASK)
            .putExtra(TasksWidgetProvider.EXTRA_LIST_ID, "l")
            .putExtra(TasksWidgetProvider.EXTRA_TASK_ID, "b")

        // onReceive is called directly on a new provider, so no broadcast queue is involved.
        TasksWidgetProvider().onReceive(context, toggle)
        assertFalse(TasksPrefs.stateFlow(context).first().lists.single().items.any { it.isChecked })
        assertEquals(View.GONE, widgets.getViewFor(id).requireViewById<View>(R.id.widget_tasks_list).visibility)

        SubscriptionStatusCache.update(true)
        TasksWidgetProvider().onReceive(context, toggle)
        // Checked tasks move to the top of the list.
        val items = TasksPrefs.stateFlow(context).first().lists.single().items
        // "b" was second in the saved list, so seeing it first shows that checking it moved it up.
        assertEquals("b", items.first().id)
        assertTrue(items.first().isChecked)
        assertEquals(View.VISIBLE, widgets.getViewFor(id).requireViewById<View>(R.id.widget_tasks_list).visibility)
    }

    @Test
    fun scheduleTabTapSelectsThatCalendar() = runBlocking {
        SubscriptionStatusCache.update(true)
        val calendars = listOf("Школа", "Курсы").mapIndexed { i, title ->
            ScheduleCalendar("s$i", title, "Book", enabled = true, activeTile = "#FFFFFF", pastTile = "#EEEEEE",
                emptyTile = "#FFFFFF", textActive = "#000000", textPast = "#777777", todayBorder = "#818181")
        }
        // The default main calendar is saved ahead of the two schedule calendars. The widget's
        // second tab still shows the second schedule calendar, "Курсы", with id s1.
        saveCalendars(context, listOf(CalendarDefaults.defaultMain()) + calendars)
        val id = widgets.createWidget(ScheduleWidgetProvider::class.java, R.layout.widget_schedule)
        val tab = widgets.getViewFor(id).requireViewById<TextView>(R.id.widget_schedule_tab_2)
        assertEquals("Курсы", tab.text)
        tab.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("s1", ScheduleWidgetStateStore.getSelectedCalendarId(context, id))
    }

    @Test
    fun pinIsRequestedOnlyWhileNoSuchWidgetExists() {
        // Pinning is reported as supported, so the first request can answer REQUESTED.
        widgets.setRequestPinAppWidgetSupported(true)
        assertEquals(WidgetPinRequestResult.REQUESTED, WidgetAccessController.requestPin(context, WidgetPinTarget.TASKS))
        widgets.createWidget(TasksWidgetProvider::class.java, R.layout.widget_tasks)
        assertEquals(WidgetPinRequestResult.ALREADY_EXISTS, WidgetAccessController.requestPin(context, WidgetPinTarget.TASKS))
    }
}
