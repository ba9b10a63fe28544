/*
 * Supplies the rows of the tasks widget's list and is bound once per widget through the id carried
 * in its intent. onDataSetChanged is the only step that fills items and selectedListId: it reads
 * the saved tasks state, picks a list and keeps that list's non-blank tasks. getCount, getViewAt
 * and getItemId then read that snapshot, so rows reflect the state as of the last refresh. Each
 * row's fill-in intent carries the widget, list and task ids back to TasksWidgetProvider, which
 * toggles the task and saves the new state.
 */
package com.example.calendarapp.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StrikethroughSpan
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.example.calendarapp.R
import com.example.calendarapp.core.data.TaskItem
import com.example.calendarapp.core.data.TasksPrefs
import com.example.calendarapp.core.data.defaultTasksState
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.runBlocking

class TasksWidgetFactory(
    private val context: Context,
    intent: Intent
) : RemoteViewsService.RemoteViewsFactory {
    /**
     * Read once from the binding intent and stays INVALID_APPWIDGET_ID if the extra is absent;
     * every row's fill-in intent reports it.
     */
    private val appWidgetId = intent.getIntExtra(
        AppWidgetManager.EXTRA_APPWIDGET_ID,
        AppWidgetManager.INVALID_APPWIDGET_ID
    )
    /**
     * Snapshot rebuilt by onDataSetChanged; it holds only tasks with non-blank text.
     */
    private var items: List<TaskItem> = emptyList()
    /**
     * Empty string when the tasks state has no lists.
     */
    private var selectedListId: String = ""

    override fun onCreate() = Unit

    override fun onDataSetChanged() {
        // Blocks until the tasks flow emits once; if the flow ends without a value, the default
        // state is used instead.
        val state = runBlocking { TasksPrefs.stateFlow(context).firstOrNull() } ?: defaultTasksState()
        val storedListId = TasksWidgetStateStore.getSelectedListId(context, appWidgetId)
        // A stored id counts only while a list with that id still exists, the same choice the
        // provider makes for the title and tabs; e.g. stored "b" with lists [a, c] gives "a", and
        // no lists gives "".
        selectedListId = when {
            storedListId != null && state.lists.any { it.id == storedListId } -> storedListId
            else -> state.lists.firstOrNull()?.id.orEmpty()
        }
        // Blank tasks are dropped here, so row positions differ from positions in the stored list;
        // toggling therefore goes by task id, not by position.
        items = state.lists
            .firstOrNull { it.id == selectedListId }
            ?.items
            .orEmpty()
            .filter { it.text.isNotBlank() }
    }

    override fun onDestroy() {
        items = emptyList()
    }

    override fun getCount(): Int = items.size

    override fun getViewAt(position: Int): RemoteViews {
        // A position past the end, for example after the list shrank, yields a hidden row rather
        // than an exception.
        val item = items.getOrNull(position)
        val palette = resolveWidgetPalette(context)
        return RemoteViews(context.packageName, R.layout.widget_task_item).apply {
            if (item == null) {
                setViewVisibility(R.id.widget_task_item_root, View.GONE)
                return@apply
            }

            setViewVisibility(R.id.widget_task_item_root, View.VISIBLE)
            setTextViewText(R.id.widget_task_checkbox, if (item.isChecked) "\u2713" else "")
            setInt(
                R.id.widget_task_checkbox,
                "setBackgroundResource",
                if (item.isChecked) {
                    R.drawable.widget_task_checkbox_checked
                } else {
                    R.drawable.widget_task_checkbox
                }
            )
            // The text colour follows the checked state too: muted for done tasks, primary for
            // open ones.
            setTextViewText(R.id.widget_task_text, buildTaskText(item))
            setTextColor(
                R.id.widget_task_text,
                if (item.isChecked) palette.mutedTextColor else palette.primaryTextColor
            )

            // The action and extra keys match TasksWidgetProvider's constants; the host merges
            // this intent into the widget's mutable template, and the data URI differs for each
            // widget, list and task.
            val fillInIntent = Intent().apply {
                action = "com.example.calendarapp.widget.tasks.action.TOGGLE_TASK"
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                putExtra("extra_list_id", selectedListId)
                putExtra("extra_task_id", item.id)
                data = Uri.parse("calendarapp-tasks-widget://toggle/$appWidgetId/$selectedListId/${item.id}")
            }
            // Registered on both the row and the checkbox, so a tap on either toggles the task.
            setOnClickFillInIntent(R.id.widget_task_item_root, fillInIntent)
            setOnClickFillInIntent(R.id.widget_task_checkbox, fillInIntent)
        }
    }

    override fun getLoadingView(): RemoteViews = RemoteViews(context.packageName, R.layout.widget_task_loading)

    override fun getViewTypeCount(): Int = 1

    /**
     * With stable ids on, a task keeps its id while a toggle moves it to a new position; an
     * out-of-range position falls back to the position itself.
     */
    override fun getItemId(position: Int): Long = items.getOrNull(position)?.id?.hashCode()?.toLong()
        ?: position.toLong()

    override fun hasStableIds(): Boolean = true

    /**
     * A checked task gets one strikethrough span over its whole text; an unchecked one returns the
     * plain string.
     */
    private fun buildTaskText(item: TaskItem): CharSequence {
        if (!item.isChecked) {
            return item.text
        }
        val spannable = SpannableString(item.text)
        spannable.setSpan(StrikethroughSpan(), 0, item.text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannable
    }
}
