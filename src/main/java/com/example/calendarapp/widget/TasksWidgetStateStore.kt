/*
 * Keeps each tasks widget's chosen list id in a private preferences file under the key "list_"
 * plus the widget id. The provider writes it on tab taps and clears it when a widget is deleted,
 * and both provider and factory read it to pick a list.
 */
package com.example.calendarapp.widget

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

object TasksWidgetStateStore {
    private const val PREFS_NAME = "tasks_widget_state"
    private const val KEY_LIST_PREFIX = "list_"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Null when this widget has no stored choice.
     */
    fun getSelectedListId(context: Context, appWidgetId: Int): String? =
        prefs(context).getString("$KEY_LIST_PREFIX$appWidgetId", null)

    /**
     * The edit is applied in memory at once, so reads right after it already see the new id.
     */
    fun setSelectedListId(context: Context, appWidgetId: Int, listId: String) {
        prefs(context).edit { putString("$KEY_LIST_PREFIX$appWidgetId", listId) }
    }

    fun clear(context: Context, appWidgetId: Int) {
        prefs(context).edit { remove("$KEY_LIST_PREFIX$appWidgetId") }
    }
}
