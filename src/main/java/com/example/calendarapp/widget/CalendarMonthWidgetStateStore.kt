/*
 * Keeps each widget's display state in one private SharedPreferences file: the month shown, the
 * chosen calendar id and the date last rendered. Each value is stored under a key made of a prefix
 * plus the app widget id, so widgets never share entries, and clear removes all three keys for one
 * id. The month and the date are stored as ISO text and parsed back on read, and a missing key
 * reads as null.
 */
package com.example.calendarapp.widget

import android.content.Context
import android.content.SharedPreferences
import java.time.LocalDate
import java.time.YearMonth

object CalendarMonthWidgetStateStore {
    private const val PREFS_NAME = "calendar_month_widget_state"
    /**
     * A key is the prefix plus the widget id, so widget 7 stores its month under shown_month_7.
     */
    private const val KEY_MONTH_PREFIX = "shown_month_"
    private const val KEY_CALENDAR_PREFIX = "calendar_id_"
    private const val KEY_RENDER_DATE_PREFIX = "render_date_"

    fun getShownMonth(context: Context, appWidgetId: Int): YearMonth? {
        val prefs = prefs(context)
        val raw = prefs.getString(KEY_MONTH_PREFIX + appWidgetId, null) ?: return null
        // Stored text that YearMonth.parse rejects gives null instead of throwing, the same result
        // as a missing key.
        return runCatching { YearMonth.parse(raw) }.getOrNull()
    }

    fun setShownMonth(context: Context, appWidgetId: Int, month: YearMonth) {
        // apply updates the in-memory values at once and writes to disk in the background, so the
        // next getter call already sees the new month.
        prefs(context).edit().putString(KEY_MONTH_PREFIX + appWidgetId, month.toString()).apply()
    }

    fun getCalendarId(context: Context, appWidgetId: Int): String? {
        return prefs(context).getString(KEY_CALENDAR_PREFIX + appWidgetId, null)
    }

    fun setCalendarId(context: Context, appWidgetId: Int, calendarId: String) {
        prefs(context).edit().putString(KEY_CALENDAR_PREFIX + appWidgetId, calendarId).apply()
    }

    fun getLastRenderedDate(context: Context, appWidgetId: Int): LocalDate? {
        val prefs = prefs(context)
        val raw = prefs.getString(KEY_RENDER_DATE_PREFIX + appWidgetId, null) ?: return null
        return runCatching { LocalDate.parse(raw) }.getOrNull()
    }

    fun setLastRenderedDate(context: Context, appWidgetId: Int, date: LocalDate) {
        prefs(context).edit().putString(KEY_RENDER_DATE_PREFIX + appWidgetId, date.toString()).apply()
    }

    fun clear(context: Context, appWidgetId: Int) {
        prefs(context)
            .edit()
            .remove(KEY_MONTH_PREFIX + appWidgetId)
            .remove(KEY_CALENDAR_PREFIX + appWidgetId)
            .remove(KEY_RENDER_DATE_PREFIX + appWidgetId)
            .apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
