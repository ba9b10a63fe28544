/*
 * Renders the home-screen schedule widget. Each update builds RemoteViews with up to four calendar
 * tabs and a remote list backed by ScheduleWidgetRemoteViewsService, or a locked view when
 * WidgetAccessController denies access. A tab tap broadcasts ACTION_SELECT_CALENDAR back to this
 * provider, which stores the choice in ScheduleWidgetStateStore and rebuilds that widget; system
 * time, boot and package-replace broadcasts rebuild every instance. The per-widget selected
 * calendar id is the shared state: buildRemoteViews reads it, replaces it when stale and writes it
 * back. After views are pushed, notifyListChanged makes the host reload the list rows for the new
 * calendar.
 */
package com.example.calendarapp.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import com.example.calendarapp.MainActivity
import com.example.calendarapp.R
import com.example.calendarapp.core.data.loadCalendars
import com.example.calendarapp.core.models_calendar.ScheduleCalendar
import kotlinx.coroutines.runBlocking
import java.time.LocalDate
import java.time.YearMonth

class ScheduleWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        // onUpdate only pushes fresh RemoteViews and does not call notifyListChanged, unlike the
        // other refresh paths.
        updateWidgets(context, appWidgetManager, appWidgetIds)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Drops the stored calendar choice of each removed widget so its preference key does not
        // linger.
        appWidgetIds.forEach { appWidgetId ->
            ScheduleWidgetStateStore.clear(context, appWidgetId)
        }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions)
        // A size or options change rebuilds the views and reloads list data for this one widget
        // only.
        updateWidgets(context, appWidgetManager, intArrayOf(appWidgetId))
        notifyListChanged(context, intArrayOf(appWidgetId))
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            // Handled actions return before super.onReceive, so AppWidgetProvider never dispatches
            // them; any other action, such as APPWIDGET_UPDATE or APPWIDGET_DELETED, falls through
            // to super, which routes to onUpdate, onDeleted or onAppWidgetOptionsChanged.
            ACTION_SELECT_CALENDAR -> {
                handleSelectCalendar(context, intent)
                return
            }

            // Date, time, timezone, boot and app-update events can change which day's items apply,
            // so all instances are rebuilt and their lists reloaded.
            Intent.ACTION_DATE_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                requestUpdateAll(context)
                return
            }
        }

        super.onReceive(context, intent)
    }

    private fun handleSelectCalendar(context: Context, intent: Intent) {
        // Without access nothing is stored, and every instance, not just the tapped one, switches
        // to the locked layout.
        if (!WidgetAccessController.hasAccess()) {
            showLockedStateAll(context)
            return
        }

        // 0 is the fallback when the extra is absent and equals
        // AppWidgetManager.INVALID_APPWIDGET_ID, so such taps are ignored.
        val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)
        if (appWidgetId == 0) return

        // A missing or whitespace-only id becomes an empty string and is ignored rather than
        // saved.
        val clickedCalendarId = intent.getStringExtra(EXTRA_CALENDAR_ID)
            ?.trim()
            .orEmpty()
        if (clickedCalendarId.isBlank()) return

        // Saving before rebuilding matters: resolveSelectedCalendar reads this stored id to mark
        // the active tab and key the list.
        ScheduleWidgetStateStore.setSelectedCalendarId(context, appWidgetId, clickedCalendarId)
        updateWidget(context, appWidgetId)
    }

    companion object {
        const val ACTION_SELECT_CALENDAR =
            "com.example.calendarapp.widget.schedule.action.SELECT_CALENDAR"
        const val EXTRA_CALENDAR_ID = "extra_calendar_id"
        /**
         * Four tab slots; buildRemoteViews takes at most four enabled calendars, so each visible
         * calendar maps to the slot at its index.
         */
        private val tabIds = intArrayOf(
            R.id.widget_schedule_tab_1,
            R.id.widget_schedule_tab_2,
            R.id.widget_schedule_tab_3,
            R.id.widget_schedule_tab_4
        )

        fun requestUpdateAll(context: Context) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val appWidgetIds = appWidgetManager.getAppWidgetIds(
                ComponentName(context, ScheduleWidgetProvider::class.java)
            )
            if (appWidgetIds.isEmpty()) return
            updateWidgets(context, appWidgetManager, appWidgetIds)
            notifyListChanged(context, appWidgetIds)
        }

        fun updateWidget(context: Context, appWidgetId: Int) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            updateWidgets(context, appWidgetManager, intArrayOf(appWidgetId))
            notifyListChanged(context, intArrayOf(appWidgetId))
        }

        fun showLockedStateAll(context: Context) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val appWidgetIds = appWidgetManager.getAppWidgetIds(
                ComponentName(context, ScheduleWidgetProvider::class.java)
            )
            appWidgetIds.forEach { appWidgetId ->
                appWidgetManager.updateAppWidget(
                    appWidgetId,
                    buildLockedRemoteViews(context, appWidgetId)
                )
            }
        }

        private fun updateWidgets(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetIds: IntArray
        ) {
            appWidgetIds.forEach { appWidgetId ->
                appWidgetManager.updateAppWidget(
                    appWidgetId,
                    buildRemoteViews(context, appWidgetId)
                )
            }
        }

        /**
         * Access is checked on every build, so losing access turns any refresh into the locked
         * layout.
         */
        private fun buildRemoteViews(context: Context, appWidgetId: Int): RemoteViews {
            if (!WidgetAccessController.hasAccess()) {
                return buildLockedRemoteViews(context, appWidgetId)
            }

            val palette = resolveWidgetPalette(context)
            val views = RemoteViews(context.packageName, R.layout.widget_schedule)
            views.applyScheduleWidgetTheme(palette)
            // runBlocking holds the calling thread until loadCalendars returns; only
            // ScheduleCalendar entries are kept.
            val calendars = runBlocking {
                loadCalendars(context)
            }.filterIsInstance<ScheduleCalendar>()

            // Example: with six enabled calendars the tabs cover the first four. Tabs show only
            // when more than one calendar is enabled, so a single calendar gets no tab row.
            val enabledCalendars = calendars.filter { it.enabled }
            val visibleCalendars = enabledCalendars.take(4)
            val selectedCalendar = resolveSelectedCalendar(
                context = context,
                appWidgetId = appWidgetId,
                visibleCalendars = visibleCalendars,
                allCalendars = enabledCalendars
            )

            bindTabs(
                context = context,
                views = views,
                appWidgetId = appWidgetId,
                visibleCalendars = visibleCalendars,
                activeCalendarId = selectedCalendar?.id.orEmpty(),
                shouldShowTabs = enabledCalendars.size > 1,
                palette = palette
            )
            bindList(
                context = context,
                views = views,
                appWidgetId = appWidgetId,
                activeCalendar = selectedCalendar
            )

            return views
        }

        private fun buildLockedRemoteViews(context: Context, appWidgetId: Int): RemoteViews {
            val palette = resolveWidgetPalette(context)
            return RemoteViews(context.packageName, R.layout.widget_schedule).apply {
                applyScheduleWidgetTheme(palette)
                // The list is hidden and its empty view reused as a message saying the widget
                // needs an active subscription; a tap anywhere on the content opens the app's home
                // screen.
                setViewVisibility(R.id.widget_schedule_list, View.GONE)
                setViewVisibility(R.id.widget_schedule_empty, View.VISIBLE)
                setTextViewText(R.id.widget_schedule_empty, "Виджет доступен с активной подпиской.")
                setViewVisibility(R.id.widget_schedule_tabs, View.GONE)
                setOnClickPendingIntent(
                    R.id.widget_schedule_content,
                    openAppHomePendingIntent(context, appWidgetId)
                )
            }
        }

        private fun bindTabs(
            context: Context,
            views: RemoteViews,
            appWidgetId: Int,
            visibleCalendars: List<ScheduleCalendar>,
            activeCalendarId: String,
            shouldShowTabs: Boolean,
            palette: WidgetPalette
        ) {
            views.setViewVisibility(
                R.id.widget_schedule_tabs,
                if (shouldShowTabs) View.VISIBLE else View.GONE
            )

            tabIds.forEachIndexed { index, tabId ->
                val calendar = visibleCalendars.getOrNull(index)
                // Slots past the number of calendars, or every slot when tabs are hidden, are
                // hidden and their click handler cleared so an earlier binding cannot fire.
                if (calendar == null || !shouldShowTabs) {
                    views.setViewVisibility(tabId, View.GONE)
                    views.setOnClickPendingIntent(tabId, null)
                    return@forEachIndexed
                }

                val isActive = calendar.id == activeCalendarId
                views.setViewVisibility(tabId, View.VISIBLE)
                views.setTextViewText(
                    tabId,
                    calendar.title.trim().ifBlank { "Расписание" }
                )
                // RemoteViews calls setBackgroundResource by name on the remote view, passing the
                // palette's drawable id.
                views.setInt(
                    tabId,
                    "setBackgroundResource",
                    if (isActive) palette.activeTabBackgroundRes else palette.tabBackgroundRes
                )
                views.setTextColor(
                    tabId,
                    when {
                        // Active tab text uses the accent color on a dark palette and a fixed
                        // near-black ARGB value on a light one; inactive tabs use the muted color.
                        isActive && palette.isDark -> palette.accentTextColor
                        isActive -> 0xFF1F1F1F.toInt()
                        else -> palette.mutedTextColor
                    }
                )
                views.setTextViewTextSize(tabId, TypedValue.COMPLEX_UNIT_SP, 11.5f)
                views.setOnClickPendingIntent(
                    tabId,
                    selectCalendarPendingIntent(context, appWidgetId, calendar.id)
                )
            }
        }

        private fun bindList(
            context: Context,
            views: RemoteViews,
            appWidgetId: Int,
            activeCalendar: ScheduleCalendar?
        ) {
            val serviceIntent = Intent(
                context,
                ScheduleWidgetRemoteViewsService::class.java
            ).apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                data = Uri.parse(
                    "calendarapp-schedule-widget://items/$appWidgetId/${activeCalendar?.id.orEmpty()}"
                )
            }

            views.setRemoteAdapter(R.id.widget_schedule_list, serviceIntent)
            // The host shows this view when the adapter has no rows. Its text depends on the
            // cause: no calendar resolved, a calendar with no schedules selected, or no lessons
            // today.
            views.setEmptyView(R.id.widget_schedule_list, R.id.widget_schedule_empty)
            views.setTextViewText(
                R.id.widget_schedule_empty,
                when {
                    activeCalendar == null -> "Создайте календарь расписаний."
                    activeCalendar.scheduleIds.isEmpty() -> "Выберите расписания в настройках календаря."
                    else -> "На сегодня занятий нет."
                }
            )
            views.setViewVisibility(R.id.widget_schedule_list, View.VISIBLE)
            // Row taps go through this template, and each row's fill-in intent supplies the
            // details.
            views.setPendingIntentTemplate(
                R.id.widget_schedule_list,
                openDayTemplatePendingIntent(context, appWidgetId)
            )
        }

        private fun resolveSelectedCalendar(
            context: Context,
            appWidgetId: Int,
            visibleCalendars: List<ScheduleCalendar>,
            allCalendars: List<ScheduleCalendar>
        ): ScheduleCalendar? {
            val savedCalendarId = ScheduleWidgetStateStore.getSelectedCalendarId(context, appWidgetId)
            // Fallback order is the saved id if it is among the visible four, then the first
            // visible calendar, then the first enabled one. Example: if the saved id belongs to a
            // fifth enabled calendar, it is not visible, so the first tab is chosen and written
            // back over the saved id.
            val resolved = visibleCalendars.firstOrNull { it.id == savedCalendarId }
                ?: visibleCalendars.firstOrNull()
                ?: allCalendars.firstOrNull()

            if (resolved != null) {
                ScheduleWidgetStateStore.setSelectedCalendarId(context, appWidgetId, resolved.id)
            }
            return resolved
        }

        private fun notifyListChanged(context: Context, appWidgetIds: IntArray) {
            // Tells the host that widget_schedule_list data changed for these ids, which makes the
            // list's factory reload its rows.
            if (appWidgetIds.isEmpty()) return
            AppWidgetManager.getInstance(context)
                .notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_schedule_list)
        }

        private fun selectCalendarPendingIntent(
            context: Context,
            appWidgetId: Int,
            calendarId: String
        ): PendingIntent {
            val intent = Intent(context, ScheduleWidgetProvider::class.java).apply {
                action = ACTION_SELECT_CALENDAR
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                putExtra(EXTRA_CALENDAR_ID, calendarId)
                // Distinct data keeps each tab's intent unequal under Intent.filterEquals, so
                // different tabs' PendingIntents are not merged even when request codes coincide.
                data = Uri.parse(
                    "calendarapp-schedule-widget://calendar/$calendarId?widgetId=$appWidgetId"
                )
            }
            // Example: calendar id "a" hashes to 97, so widget 5 gets 97*43+5 = 4176; the
            // multiplication wraps on Int overflow.
            val requestCode = (calendarId.hashCode() * 43) + appWidgetId
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent;
            // FLAG_IMMUTABLE stops the sender from altering it.
            return PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        private fun openDayTemplatePendingIntent(context: Context, appWidgetId: Int): PendingIntent {
            val intent = Intent(context, MainActivity::class.java).apply {
                // NEW_TASK is required to start an activity from a non-activity context; CLEAR_TOP
                // with SINGLE_TOP reuses a running MainActivity through onNewIntent instead of
                // stacking another.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                data = Uri.parse(
                    "calendarapp-schedule-widget://open-template/$appWidgetId"
                )
            }
            // The template must be mutable so the host can merge a row's fill-in intent into it
            // when that row is tapped.
            return PendingIntent.getActivity(
                context,
                appWidgetId * 59,
                intent,
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        private fun openAppHomePendingIntent(context: Context, appWidgetId: Int): PendingIntent {
            val intent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                data = Uri.parse(
                    "calendarapp-schedule-widget://open/home?widgetId=$appWidgetId"
                )
            }
            // Request code uses multiplier 61, unlike the day template's 59, and the data URI also
            // differs.
            return PendingIntent.getActivity(
                context,
                appWidgetId * 61,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        /**
         * Builds a list row's fill-in intent with a WidgetOpenRequest for the day view of the
         * given date and its month, plus the widget id and a data URI naming calendar, schedule
         * and date, which LocalDate prints as yyyy-MM-dd.
         */
        internal fun buildOpenDayFillInIntent(
            appWidgetId: Int,
            calendarId: String,
            date: LocalDate,
            scheduleId: String
        ): Intent {
            // nanoTime gives each request a fresh id, so repeated taps on the same row can be told
            // apart.
            val requestNonce = System.nanoTime()
            val openRequest = WidgetOpenRequest(
                requestId = requestNonce,
                calendarId = calendarId,
                month = YearMonth.from(date),
                selectedDate = date,
                target = WidgetOpenTarget.DAY
            )

            return Intent().apply {
                putWidgetOpenRequest(openRequest)
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                data = Uri.parse(
                    "calendarapp-schedule-widget://open/day?widgetId=$appWidgetId&calendarId=$calendarId&scheduleId=$scheduleId&date=$date"
                )
            }
        }
    }
}
