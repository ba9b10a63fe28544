/*
 * Supplies the cards of a home-screen schedule widget's collection view, one card for each
 * schedule of the selected calendar that has rows for today. onDataSetChanged loads the enabled
 * schedule calendars and resolves this widget's selected calendar, saving a fallback choice. It
 * then rebuilds the items list, which getCount, getViewAt and getItemId read along with
 * activeCalendar. Each card is coloured from the widget palette, holds one nested view per row and
 * gets a fill-in click intent for today's day of that schedule. onDestroy clears the cached state.
 */
package com.example.calendarapp.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.example.calendarapp.R
import com.example.calendarapp.core.data.SchedulesPrefs
import com.example.calendarapp.core.data.loadCalendars
import com.example.calendarapp.core.models_calendar.ScheduleCalendar
import com.example.calendarapp.core.ui.screens.schedules.ScheduleDayRow
import com.example.calendarapp.core.ui.screens.schedules.scheduleRowsForDate
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import kotlinx.coroutines.runBlocking

class ScheduleWidgetFactory(
    private val context: Context,
    intent: Intent,
) : RemoteViewsService.RemoteViewsFactory {

    /**
     * Read once when the factory is built, and INVALID_APPWIDGET_ID when the extra is absent. It
     * is the key for the stored calendar selection and is passed into each click intent.
     */
    private val appWidgetId = intent.getIntExtra(
        AppWidgetManager.EXTRA_APPWIDGET_ID,
        AppWidgetManager.INVALID_APPWIDGET_ID,
    )

    /**
     * Refreshed on every data change, so the card header and click intents use the date the rows
     * were built for, not the date on which getViewAt happens to run.
     */
    private var today: LocalDate = LocalDate.now()
    private var items: List<ScheduleWidgetItem> = emptyList()
    private var activeCalendar: ScheduleCalendar? = null

    override fun onCreate() = Unit

    override fun onDataSetChanged() {
        today = LocalDate.now()
        // onDataSetChanged is a synchronous callback, so the suspending loaders are run by
        // blocking the calling thread until they finish.
        val catalog = runBlocking { loadCalendars(context) }
        val scheduleCatalogs = catalog
            .mapNotNull { it as? ScheduleCalendar }
            .filter { it.enabled }

        val selectedId = ScheduleWidgetStateStore.getSelectedCalendarId(context, appWidgetId)
        // Fall back to the first enabled calendar and remember it as the selection
        val picked = scheduleCatalogs.find { it.id == selectedId }
            ?: scheduleCatalogs.firstOrNull()?.also {
                ScheduleWidgetStateStore.setSelectedCalendarId(context, appWidgetId, it.id)
            }
        activeCalendar = picked
        // With no enabled schedule calendar the list is emptied and getCount returns 0, so no
        // cards are shown.
        val cal = activeCalendar ?: run {
            items = emptyList()
            return
        }

        val schedulesById = runBlocking { SchedulesPrefs.getSchedules(context) }
            .associateBy { it.id }

        // Cards follow the order of cal.scheduleIds. Ids without a saved schedule are dropped, and
        // so are schedules with no rows today. For example, ids [a, b, c], where b is not saved
        // and c has no rows today, give a single item for a.
        items = cal.scheduleIds.mapNotNull { scheduleId ->
            val schedule = schedulesById[scheduleId] ?: return@mapNotNull null
            // A stored week start that does not parse as an ISO date becomes null instead of
            // throwing.
            val catalogWeekStart = cal.scheduleWeekStarts[schedule.id]?.let { ws ->
                runCatching { LocalDate.parse(ws) }.getOrNull()
            }
            val rows = scheduleRowsForDate(
                schedule = schedule,
                date = today,
                firstWeekStart = catalogWeekStart,
            )
            if (rows.isEmpty()) null else ScheduleWidgetItem(schedule, rows)
        }
    }

    override fun onDestroy() {
        items = emptyList()
        activeCalendar = null
    }

    override fun getCount(): Int = items.size

    override fun getViewAt(position: Int): RemoteViews {
        val item = items.getOrNull(position)
        val palette = resolveWidgetPalette(context)
        val calendar = activeCalendar
        val views = RemoteViews(context.packageName, R.layout.widget_schedule_card)

        // A position beyond the current list, such as after the data shrank, gives a hidden card
        // instead of an exception.
        if (item == null) {
            views.setViewVisibility(R.id.widget_schedule_card_root, View.GONE)
            return views
        }

        views.setViewVisibility(R.id.widget_schedule_card_root, View.VISIBLE)
        views.setInt(R.id.widget_schedule_card_root, "setBackgroundResource", palette.panelBackgroundRes)
        views.setTextColor(R.id.widget_schedule_card_title, palette.primaryTextColor)
        views.setTextColor(R.id.widget_schedule_card_day, palette.mutedTextColor)
        views.setTextViewText(R.id.widget_schedule_card_title, item.schedule.title.trim().ifBlank { "Расписание" })
        views.setTextViewText(R.id.widget_schedule_card_day, todayTitle(today))

        // Clears the rows container, then appends one nested row view for each entry in item.rows.
        views.removeAllViews(R.id.widget_schedule_card_rows)
        for (row in item.rows) {
            views.addView(R.id.widget_schedule_card_rows, buildRowViews(row, palette))
        }
        // The click intent needs a calendar id, so without an active calendar the card gets no
        // fill-in intent.
        if (calendar != null) {
            views.setOnClickFillInIntent(
                R.id.widget_schedule_card_root,
                ScheduleWidgetProvider.buildOpenDayFillInIntent(
                    appWidgetId,
                    calendar.id,
                    today,
                    item.schedule.id,
                ),
            )
        }
        return views
    }

    override fun getLoadingView(): RemoteViews = RemoteViews(context.packageName, R.layout.widget_schedule_loading)

    override fun getViewTypeCount(): Int = 1

    /**
     * Uses the schedule id's hash, so a schedule keeps the same id across refreshes, which
     * hasStableIds declares. An out-of-range position falls back to the position itself.
     */
    override fun getItemId(position: Int): Long =
        items.getOrNull(position)?.schedule?.id?.hashCode()?.toLong() ?: position.toLong()

    override fun hasStableIds(): Boolean = true

    private fun buildRowViews(row: ScheduleDayRow, palette: WidgetPalette): RemoteViews {
        val rowViews = RemoteViews(context.packageName, R.layout.widget_schedule_table_row)
        rowViews.setTextColor(R.id.widget_schedule_row_start, palette.mutedTextColor)
        rowViews.setTextColor(R.id.widget_schedule_row_number, palette.mutedTextColor)
        rowViews.setTextColor(R.id.widget_schedule_row_title, palette.primaryTextColor)
        rowViews.setTextColor(R.id.widget_schedule_row_end, palette.mutedTextColor)
        rowViews.setTextColor(R.id.widget_schedule_row_done, palette.accentTextColor)

        rowViews.setTextViewText(
            R.id.widget_schedule_row_start,
            row.start?.let(::formatWidgetTime).orEmpty(),
        )
        rowViews.setTextViewText(R.id.widget_schedule_row_number, row.number)
        // Capitalises only the first character in the default locale, so "math" becomes "Math".
        rowViews.setTextViewText(
            R.id.widget_schedule_row_title,
            row.title.trim().replaceFirstChar { c ->
                if (c.isLowerCase()) c.titlecase(Locale.getDefault()) else c.toString()
            },
        )
        // The end time is shown only when showEndTime is set and end is non-null; otherwise the
        // cell is blank.
        rowViews.setTextViewText(
            R.id.widget_schedule_row_end,
            if (!row.showEndTime) "" else row.end?.let(::formatWidgetTime).orEmpty(),
        )
        rowViews.setViewVisibility(
            R.id.widget_schedule_row_done,
            if (!row.showDone) View.GONE else View.VISIBLE,
        )
        // The mark text is set even when the view is hidden by showDone.
        rowViews.setTextViewText(R.id.widget_schedule_row_done, if (row.done) "✓" else "○")
        return rowViews
    }

    private fun formatWidgetTime(time: LocalTime): String =
        time.format(DateTimeFormatter.ofPattern("HH:mm"))

    private fun todayTitle(date: LocalDate): String {
        val day = date.dayOfWeek.getDisplayName(TextStyle.FULL_STANDALONE, Locale.getDefault())
            .replaceFirstChar { ch -> if (ch.isLowerCase()) ch.titlecase(Locale.getDefault()) else ch.toString() }
        val month = date.monthValue.toString().padStart(2, '0')
        // The day of month is not padded but the month is. An English-locale Monday, March 4 gives
        // "Monday, 4.03".
        return "$day, ${date.dayOfMonth}.$month"
    }
}
