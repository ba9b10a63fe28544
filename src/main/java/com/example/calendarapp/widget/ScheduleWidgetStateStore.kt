/*
 * Keeps each widget's selected calendar id in private SharedPreferences under calendar_ plus the
 * widget id, e.g. calendar_12. The provider reads, rewrites and clears it.
 */
package com.example.calendarapp.widget

import android.content.Context
import android.content.SharedPreferences

object ScheduleWidgetStateStore {
    private const val PREFS_NAME = "schedule_widget_state"
    private const val KEY_CALENDAR_PREFIX = "calendar_"

    private fun prefs(context: Context): SharedPreferences {
        return context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun getSelectedCalendarId(context: Context, appWidgetId: Int): String? {
        return prefs(context).getString(KEY_CALENDAR_PREFIX + appWidgetId, null)
    }

    fun setSelectedCalendarId(
        context: Context,
        appWidgetId: Int,
        calendarId: String
    ) {
        // apply writes to disk in the background, but the next read sees the new value at once.
        prefs(context).edit()
            .putString(KEY_CALENDAR_PREFIX + appWidgetId, calendarId)
            .apply()
    }

    fun clear(context: Context, appWidgetId: Int) {
        prefs(context).edit()
            .remove(KEY_CALENDAR_PREFIX + appWidgetId)
            .apply()
    }
}
