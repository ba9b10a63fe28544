/*
 * Builds and refreshes the home-screen month widget for each placed instance. System updates,
 * arrow and tab taps, and clock or boot broadcasts all end in updateWidgets, which loads calendars
 * and data once and then builds one view tree per instance id. Each instance's shown month, chosen
 * calendar and last render date live in CalendarMonthWidgetStateStore. A tap handler writes that
 * state first and only then redraws the instance. Taps come back either as broadcasts to this
 * provider or as activity intents carrying a WidgetOpenRequest. The grid is filled from day render
 * models, and days that look the same share one bitmap.
 */
package com.example.calendarapp.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.view.View
import android.widget.RemoteViews
import com.example.calendarapp.MainActivity
import com.example.calendarapp.R
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.events.HolidayResolver
import com.example.calendarapp.core.models_calendar.BaseCalendar
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale
import kotlinx.coroutines.runBlocking

/**
 * Home-screen month widget: the active calendar's month grid with its day colours and event
 * marks, month arrows, and calendar tabs when premium access allows more than the main calendar.
 */
class CalendarMonthWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        updateWidgets(context, appWidgetManager, appWidgetIds)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        // Clears the store's entry for each removed instance.
        appWidgetIds.forEach { CalendarMonthWidgetStateStore.clear(context, it) }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A missing id falls back to INVALID_APPWIDGET_ID, which both custom branches below
        // reject.
        val appWidgetId = intent.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        )
        when (intent.action) {
            ACTION_PREV_MONTH, ACTION_NEXT_MONTH -> {
                if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return
                // With no stored month the arrows step from the current month. plusMonths rolls
                // the year, e.g. December 2024 plus 1 gives January 2025.
                val shown = CalendarMonthWidgetStateStore.getShownMonth(context, appWidgetId)
                    ?: YearMonth.now()
                val step = if (intent.action == ACTION_NEXT_MONTH) 1L else -1L
                CalendarMonthWidgetStateStore.setShownMonth(context, appWidgetId, shown.plusMonths(step))
                // Only the tapped instance is redrawn, so other instances keep their own month.
                updateWidget(context, appWidgetId)
                return
            }

            ACTION_SELECT_CALENDAR -> {
                // A null or whitespace-only id trims to empty and is then dropped by the blank
                // check.
                val calendarId = intent.getStringExtra(EXTRA_CALENDAR_ID)?.trim().orEmpty()
                if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID || calendarId.isBlank()) return
                CalendarMonthWidgetStateStore.setCalendarId(context, appWidgetId, calendarId)
                updateWidget(context, appWidgetId)
                return
            }

            // "Today" may have moved, so every instance is redrawn.
            Intent.ACTION_DATE_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                requestUpdateAll(context)
                return
            }
        }
        // Everything else, including the standard widget update broadcast, goes to
        // AppWidgetProvider, which dispatches it to onUpdate or onDeleted. The custom actions
        // return before this line.
        super.onReceive(context, intent)
    }

    companion object {
        const val ACTION_PREV_MONTH = "com.example.calendarapp.widget.month.action.PREV_MONTH"
        const val ACTION_NEXT_MONTH = "com.example.calendarapp.widget.month.action.NEXT_MONTH"
        const val ACTION_SELECT_CALENDAR = "com.example.calendarapp.widget.month.action.SELECT_CALENDAR"
        const val EXTRA_CALENDAR_ID = "extra_calendar_id"

        /**
         * Side of each day tile in pixels; drawTile places its inset, stroke and dot against it.
         */
        private const val TILE_SIZE_PX = 48

        /**
         * Only four tab slots exist, so calendars beyond the fourth visible one get no tab.
         */
        private val tabIds = intArrayOf(
            R.id.widget_month_tab_1,
            R.id.widget_month_tab_2,
            R.id.widget_month_tab_3,
            R.id.widget_month_tab_4
        )

        /**
         * Six rows of seven cells, so bindGrid reads 42 day models, indices 0 to 41.
         */
        private val weekRowIds = intArrayOf(
            R.id.widget_month_week_1,
            R.id.widget_month_week_2,
            R.id.widget_month_week_3,
            R.id.widget_month_week_4,
            R.id.widget_month_week_5,
            R.id.widget_month_week_6
        )

        /**
         * Returns every placed instance of this provider, or an empty array when none is on a home
         * screen.
         */
        private fun widgetIds(context: Context): IntArray =
            AppWidgetManager.getInstance(context)
                .getAppWidgetIds(ComponentName(context, CalendarMonthWidgetProvider::class.java))

        fun requestUpdateAll(context: Context) {
            val appWidgetIds = widgetIds(context)
            if (appWidgetIds.isEmpty()) return
            updateWidgets(context, AppWidgetManager.getInstance(context), appWidgetIds)
        }

        /**
         * Redraws only the instances last drawn before today, e.g. when the app is opened after
         * midnight.
         */
        fun refreshIfStale(context: Context) {
            val today = LocalDate.now()
            val staleIds = widgetIds(context).filter { appWidgetId ->
                CalendarMonthWidgetStateStore.getLastRenderedDate(context, appWidgetId) != today
            }
            if (staleIds.isEmpty()) return
            updateWidgets(context, AppWidgetManager.getInstance(context), staleIds.toIntArray())
        }

        private fun updateWidget(context: Context, appWidgetId: Int) {
            updateWidgets(context, AppWidgetManager.getInstance(context), intArrayOf(appWidgetId))
        }

        private fun updateWidgets(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetIds: IntArray
        ) {
            // Returns before any loading when there is no instance to draw.
            if (appWidgetIds.isEmpty()) return
            val today = LocalDate.now()
            // Loaded once for all instances; RemoteViews must be built synchronously.
            val (calendars, data) = runBlocking {
                // A null data map is replaced with an empty one, so instances still draw their
                // grid, just without marks.
                loadWidgetCalendars(context) to WidgetCalendarData(
                    calendarData = loadWidgetDynamicData(context) ?: CalendarDataStorage.CalendarDataMap(),
                    holidaySettings = loadWidgetHolidaySettings(context)
                )
            }
            appWidgetIds.forEach { appWidgetId ->
                appWidgetManager.updateAppWidget(
                    appWidgetId,
                    buildRemoteViews(context, appWidgetId, today, calendars, data)
                )
                // Recorded after each push; refreshIfStale compares this date with today.
                CalendarMonthWidgetStateStore.setLastRenderedDate(context, appWidgetId, today)
            }
        }

        private fun buildRemoteViews(
            context: Context,
            appWidgetId: Int,
            today: LocalDate,
            calendars: List<BaseCalendar>,
            data: WidgetCalendarData
        ): RemoteViews {
            val palette = resolveWidgetPalette(context)
            val selection = resolveCalendarWidgetCalendarSelection(
                calendars = calendars,
                hasPremiumAccess = WidgetAccessController.hasAccess(),
                savedCalendarId = CalendarMonthWidgetStateStore.getCalendarId(context, appWidgetId)
            )
            val calendar = selection.activeCalendar
            // Writes back the resolved calendar id, so a saved id the selection did not keep is
            // replaced and later renders start from the active one.
            CalendarMonthWidgetStateStore.setCalendarId(context, appWidgetId, calendar.id)
            // The shown month is stored per instance and survives redraws. An instance with none
            // shows today's month.
            val month = CalendarMonthWidgetStateStore.getShownMonth(context, appWidgetId)
                ?: YearMonth.from(today)
            // The summaries' keys also become the indicator dates, so dots mark exactly the days
            // that have events or a note.
            val summaries = buildDaySummaries(month, calendar, data)
            val dayModels = buildWidgetDayRenderModels(
                context = context,
                month = month,
                activeCalendar = calendar,
                calendarData = data.calendarData,
                today = today,
                indicatorDates = summaries.keys
            )

            val views = RemoteViews(context.packageName, R.layout.widget_calendar_month)
            views.setInt(R.id.widget_month_root, "setBackgroundResource", palette.backgroundRes)
            views.setTextColor(R.id.widget_month_title, palette.primaryTextColor)
            views.setTextColor(R.id.widget_month_prev, palette.primaryTextColor)
            views.setTextColor(R.id.widget_month_next, palette.primaryTextColor)
            views.setTextViewText(R.id.widget_month_title, monthTitle(month))
            // Slot 42 lies past the grid's cell indices 0 to 41, so the title's request code never
            // equals a cell's.
            views.setOnClickPendingIntent(
                R.id.widget_month_title,
                openAppPendingIntent(context, appWidgetId, calendar.id, month, null, 42)
            )
            views.setOnClickPendingIntent(
                R.id.widget_month_prev,
                broadcastPendingIntent(context, appWidgetId, ACTION_PREV_MONTH, null)
            )
            views.setOnClickPendingIntent(
                R.id.widget_month_next,
                broadcastPendingIntent(context, appWidgetId, ACTION_NEXT_MONTH, null)
            )
            bindTabs(context, views, appWidgetId, selection, palette)
            bindGrid(context, views, appWidgetId, calendar.id, month, dayModels)

            // Today's events and note, when today is in the shown month.
            val todaySummary = summaries[today]
            // With no summary for today the text is set to null and the view hidden. Otherwise the
            // events and then the note are joined with blanks dropped, e.g. two events and a note
            // give "A · B · note".
            views.setTextColor(R.id.widget_month_summary, palette.mutedTextColor)
            views.setViewVisibility(
                R.id.widget_month_summary,
                if (todaySummary == null) View.GONE else View.VISIBLE
            )
            views.setTextViewText(
                R.id.widget_month_summary,
                todaySummary?.let { (it.events + it.note).filter(String::isNotBlank).joinToString(" · ") }
            )
            return views
        }

        private fun bindTabs(
            context: Context,
            views: RemoteViews,
            appWidgetId: Int,
            selection: CalendarWidgetCalendarSelection,
            palette: WidgetPalette
        ) {
            views.setViewVisibility(
                R.id.widget_month_tabs,
                if (selection.shouldShowTabs) View.VISIBLE else View.GONE
            )
            tabIds.forEachIndexed { index, tabId ->
                val calendar = selection.visibleCalendars.getOrNull(index)
                // Each slot is hidden explicitly, so a tab shown by an earlier render with more
                // calendars does not linger.
                if (calendar == null || !selection.shouldShowTabs) {
                    views.setViewVisibility(tabId, View.GONE)
                    return@forEachIndexed
                }
                // The active tab is matched by id and gets the active background and the primary
                // text colour.
                val isActive = calendar.id == selection.activeCalendar.id
                views.setViewVisibility(tabId, View.VISIBLE)
                // Titles are trimmed, and a blank title falls back to a fixed label.
                views.setTextViewText(tabId, calendar.title.trim().ifBlank { "Календарь" })
                views.setInt(
                    tabId,
                    "setBackgroundResource",
                    if (isActive) palette.activeTabBackgroundRes else palette.tabBackgroundRes
                )
                views.setTextColor(tabId, if (isActive) palette.primaryTextColor else palette.mutedTextColor)
                // The broadcast carries this tab's calendar id, which onReceive stores before
                // redrawing.
                views.setOnClickPendingIntent(
                    tabId,
                    broadcastPendingIntent(context, appWidgetId, ACTION_SELECT_CALENDAR, calendar.id)
                )
            }
        }

        private fun bindGrid(
            context: Context,
            views: RemoteViews,
            appWidgetId: Int,
            calendarId: String,
            month: YearMonth,
            dayModels: List<WidgetDayRenderModel>
        ) {
            // Equal tiles share one bitmap, so the update carries each distinct tile once.
            val tiles = HashMap<TileBitmapKey, Bitmap>()
            weekRowIds.forEachIndexed { week, rowId ->
                views.removeAllViews(rowId)
                for (weekday in 0 until 7) {
                    // The index runs row by row, e.g. week 2, weekday 3 gives 2 * 7 + 3 = 17.
                    val index = week * 7 + weekday
                    val model = dayModels[index]
                    val cell = RemoteViews(context.packageName, R.layout.widget_calendar_day)
                    // Tiles are keyed by colours only, since the day number is separate text on
                    // top. Days with the same colours therefore reuse one bitmap.
                    val key = TileBitmapKey(model.backgroundColor, model.borderColor, model.indicatorColor)
                    cell.setImageViewBitmap(R.id.widget_day_tile, tiles.getOrPut(key) { drawTile(key) })
                    // Padding cells outside the month have no date and show an empty number.
                    cell.setTextViewText(R.id.widget_day_number, model.date?.dayOfMonth?.toString().orEmpty())
                    cell.setTextColor(R.id.widget_day_number, model.textColor)
                    // Only dated cells can be tapped, and each one uses its grid index as its
                    // slot.
                    model.date?.let { date ->
                        cell.setOnClickPendingIntent(
                            R.id.widget_day_root,
                            openAppPendingIntent(context, appWidgetId, calendarId, month, date, index)
                        )
                    }
                    views.addView(rowId, cell)
                }
            }
        }

        private fun drawTile(key: TileBitmapKey): Bitmap {
            // ARGB_8888 keeps the corners outside the rounded tile transparent.
            val bitmap = Bitmap.createBitmap(TILE_SIZE_PX, TILE_SIZE_PX, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            // The 2px inset keeps the 3px stroke, which is centred on the edge, inside the 48px
            // bitmap.
            val rect = RectF(2f, 2f, TILE_SIZE_PX - 2f, TILE_SIZE_PX - 2f)
            paint.color = key.fillColor
            canvas.drawRoundRect(rect, 8f, 8f, paint)
            key.borderColor?.let { border ->
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 3f
                paint.color = border
                canvas.drawRoundRect(rect, 8f, 8f, paint)
                // The style goes back to FILL so the indicator below is drawn as a solid dot
                // rather than a ring.
                paint.style = Paint.Style.FILL
            }
            key.indicatorColor?.let { indicator ->
                paint.color = indicator
                // The dot is centred horizontally, 9px above the bottom, with radius 3, e.g. at
                // (24, 39) in a 48px tile.
                canvas.drawCircle(TILE_SIZE_PX / 2f, TILE_SIZE_PX - 9f, 3f, paint)
            }
            return bitmap
        }

        /**
         * Events (holidays and birthdays) belong to the main calendar; notes to each calendar.
         * Only days with something to show get an entry.
         */
        private fun buildDaySummaries(
            month: YearMonth,
            calendar: BaseCalendar,
            data: WidgetCalendarData
        ): Map<LocalDate, WidgetDaySummary> {
            // The entry is null for a calendar with no stored data. Notes are then empty, and the
            // holiday and birthday calls receive null.
            val entry = data.calendarData.calendars[calendar.id]
            // A calendar counts as the main one when either its id or its function type is "base".
            val isMain = calendar.id == "base" || calendar.functionType == "base"
            val holidays = if (isMain) {
                HolidayResolver.combinedMapForYear(entry, data.holidaySettings, month.year)
            } else {
                emptyMap()
            }
            val birthdays = if (isMain) {
                CalendarDataStorage.extractBirthdaysForYear(
                    entry,
                    month.year,
                    data.holidaySettings.googleBirthdaysEnabled
                )
            } else {
                emptyMap()
            }
            // Blank notes and notes with an unparseable date are dropped. If two notes share a
            // date, toMap keeps the later one.
            val notes = entry?.notes.orEmpty()
                .filter { it.text.isNotBlank() }
                .mapNotNull { note -> note.date.parseLocalDate()?.let { it to note.text.trim() } }
                .toMap()
            // Walks each day of the shown month, e.g. 1 to 29 for February 2024, so year-map dates
            // outside that month are ignored.
            return (1..month.lengthOfMonth()).mapNotNull { day ->
                val date = month.atDay(day)
                val summary = WidgetDaySummary(
                    events = birthdays[date].orEmpty() + holidays[date].orEmpty(),
                    note = notes[date].orEmpty()
                )
                if (summary.events.isEmpty() && summary.note.isBlank()) null else date to summary
            }.toMap()
        }

        private fun monthTitle(month: YearMonth): String {
            // Uses the standalone full month name as a title on its own. The first letter is
            // upper-cased for locales that give it in lower case, e.g. "March 2025".
            val name = month.month.getDisplayName(TextStyle.FULL_STANDALONE, Locale.getDefault())
                .replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
            return "$name ${month.year}"
        }

        /**
         * A day cell opens that day; the title (no date) opens the month. Each cell gets its own
         * request code and URI so the PendingIntents stay distinct.
         */
        private fun openAppPendingIntent(
            context: Context,
            appWidgetId: Int,
            calendarId: String,
            month: YearMonth,
            date: LocalDate?,
            slot: Int
        ): PendingIntent {
            val intent = Intent(context, MainActivity::class.java).apply {
                // NEW_TASK is required when starting an activity from outside one. CLEAR_TOP with
                // SINGLE_TOP hands the intent to a running MainActivity instead of stacking a new
                // one.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                // requestId is fixed when the widget is drawn, so repeated taps on one cell carry
                // the same id until the next redraw.
                putWidgetOpenRequest(
                    WidgetOpenRequest(
                        requestId = System.nanoTime(),
                        calendarId = calendarId,
                        month = month,
                        selectedDate = date,
                        target = if (date == null) WidgetOpenTarget.MONTH else WidgetOpenTarget.DAY
                    )
                )
                // The URI differs per widget, calendar and date or month. Without it, intents
                // differing only in extras would share one PendingIntent.
                data = Uri.parse("calendarapp-month-widget://open/$appWidgetId/$calendarId/${date ?: month}")
            }
            // Request codes are built as widget id times 64 plus slot, e.g. widget 3, cell 10
            // gives 202. Slots stay below 64, so ranges of different widgets do not overlap.
            // FLAG_UPDATE_CURRENT swaps in the newest extras for a matching intent.
            return PendingIntent.getActivity(
                context,
                appWidgetId * 64 + slot,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        private fun broadcastPendingIntent(
            context: Context,
            appWidgetId: Int,
            action: String,
            calendarId: String?
        ): PendingIntent {
            val intent = Intent(context, CalendarMonthWidgetProvider::class.java).apply {
                this.action = action
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                calendarId?.let { putExtra(EXTRA_CALENDAR_ID, it) }
                // Action, widget id and calendar id in the URI give each arrow and tab of each
                // instance its own PendingIntent.
                data = Uri.parse("calendarapp-month-widget://$action/$appWidgetId/${calendarId.orEmpty()}")
            }
            // calendarId.hashCode() is 0 for null, so the arrows' codes depend only on the action
            // and the widget id.
            return PendingIntent.getBroadcast(
                context,
                (action.hashCode() + calendarId.hashCode()) * 31 + appWidgetId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }
    }
}
