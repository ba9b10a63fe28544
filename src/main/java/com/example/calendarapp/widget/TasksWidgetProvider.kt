/*
 * Draws the tasks widget's frame and handles its two custom broadcasts. Tab taps send
 * ACTION_SELECT_LIST: the choice is stored per widget in TasksWidgetStateStore, then the frame is
 * redrawn and the list data refreshed, so TasksWidgetFactory reads the new choice. Row taps arrive
 * through the mutable template merged with the factory's fill-in intent as ACTION_TOGGLE_TASK; the
 * handler applies withToggledTask to the saved state and writes it back. Both handlers check
 * WidgetAccessController.hasAccess first and draw the locked view for every widget when it fails.
 * withToggledTask flips a task's checked flag and moves it.
 */
package com.example.calendarapp.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.RemoteViews
import com.example.calendarapp.MainActivity
import com.example.calendarapp.R
import com.example.calendarapp.core.data.TasksPrefs
import com.example.calendarapp.core.data.TasksState
import com.example.calendarapp.core.data.normalizeTaskItems
import java.time.YearMonth
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * Home-screen tasks widget: up to four list tabs over the chosen list's tasks; a tap on a task
 * checks it off or back on. Without access it shows the locked view.
 */
class TasksWidgetProvider : AppWidgetProvider() {

    /**
     * Platform update requests redraw only the ids the system passes in.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        updateWidgets(context, appWidgetManager, appWidgetIds)
    }

    /**
     * Removes each deleted widget's stored list choice.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        appWidgetIds.forEach { TasksWidgetStateStore.clear(context, it) }
    }

    /**
     * The custom actions return before super, so AppWidgetProvider never sees them; every other
     * action goes to super, which routes the standard ones to onUpdate and onDeleted.
     */
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_TOGGLE_TASK -> {
                handleToggleTask(context, intent)
                return
            }
            ACTION_SELECT_LIST -> {
                handleSelectList(context, intent)
                return
            }
        }
        super.onReceive(context, intent)
    }

    private fun handleToggleTask(context: Context, intent: Intent) {
        if (!WidgetAccessController.hasAccess()) {
            showLockedStateAll(context)
            return
        }
        val listId = intent.getStringExtra(EXTRA_LIST_ID).orEmpty()
        val taskId = intent.getStringExtra(EXTRA_TASK_ID).orEmpty()
        // A tap whose extras lack a list or task id changes nothing.
        if (listId.isBlank() || taskId.isBlank()) return
        // Blocks the receiver until the first state is read; when withToggledTask returns null
        // nothing is written.
        runBlocking {
            val state = TasksPrefs.stateFlow(context).first()
            // Saving refreshes every tasks widget once the write is done.
            state.withToggledTask(listId, taskId)?.let { TasksPrefs.setState(context, it) }
        }
    }

    /**
     * Order matters: the choice is stored first, because both the frame rebuild and the factory's
     * refresh read it back from the store.
     */
    private fun handleSelectList(context: Context, intent: Intent) {
        if (!WidgetAccessController.hasAccess()) {
            showLockedStateAll(context)
            return
        }
        val appWidgetId = intent.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        )
        val listId = intent.getStringExtra(EXTRA_LIST_ID).orEmpty()
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID || listId.isBlank()) return
        TasksWidgetStateStore.setSelectedListId(context, appWidgetId, listId)
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // The redraw sets the new title, the highlighted tab and an adapter URI for the new list;
        // the data-changed notice then makes the factory rerun onDataSetChanged.
        updateWidgets(context, appWidgetManager, intArrayOf(appWidgetId))
        appWidgetManager.notifyAppWidgetViewDataChanged(intArrayOf(appWidgetId), R.id.widget_tasks_list)
    }

    companion object {
        /** The same action and extras are written by TasksWidgetFactory's fill-in intents. */
        const val ACTION_TOGGLE_TASK = "com.example.calendarapp.widget.tasks.action.TOGGLE_TASK"
        const val ACTION_SELECT_LIST = "com.example.calendarapp.widget.tasks.action.SELECT_LIST"
        const val EXTRA_LIST_ID = "extra_list_id"
        const val EXTRA_TASK_ID = "extra_task_id"

        /**
         * Only four tab slots exist, so lists past the fourth get no tab.
         */
        private val tabIds = intArrayOf(
            R.id.widget_tasks_tab_1,
            R.id.widget_tasks_tab_2,
            R.id.widget_tasks_tab_3,
            R.id.widget_tasks_tab_4
        )

        /**
         * Ids of every placed instance of this provider.
         */
        private fun widgetIds(context: Context): IntArray =
            AppWidgetManager.getInstance(context)
                .getAppWidgetIds(ComponentName(context, TasksWidgetProvider::class.java))

        fun requestUpdateAll(context: Context) {
            val appWidgetIds = widgetIds(context)
            // Nothing is drawn or notified when no tasks widget is placed.
            if (appWidgetIds.isEmpty()) return
            val appWidgetManager = AppWidgetManager.getInstance(context)
            updateWidgets(context, appWidgetManager, appWidgetIds)
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_tasks_list)
        }

        /**
         * Draws the locked view on every placed tasks widget without checking access; callers
         * decide when that applies.
         */
        fun showLockedStateAll(context: Context) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            widgetIds(context).forEach { appWidgetId ->
                appWidgetManager.updateAppWidget(appWidgetId, buildLockedRemoteViews(context, appWidgetId))
            }
        }

        private fun updateWidgets(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetIds: IntArray
        ) {
            // Access is checked for each widget, so each one gets either the full views or the
            // locked views.
            appWidgetIds.forEach { appWidgetId ->
                val views = if (WidgetAccessController.hasAccess()) {
                    buildRemoteViews(context, appWidgetId)
                } else {
                    buildLockedRemoteViews(context, appWidgetId)
                }
                appWidgetManager.updateAppWidget(appWidgetId, views)
            }
        }

        private fun buildRemoteViews(context: Context, appWidgetId: Int): RemoteViews {
            val palette = resolveWidgetPalette(context)
            val views = baseRemoteViews(context, appWidgetId, palette)
            // Blocks on the first emitted tasks state.
            val lists = runBlocking { TasksPrefs.stateFlow(context).first() }.lists
            val storedListId = TasksWidgetStateStore.getSelectedListId(context, appWidgetId)
            // Same choice as TasksWidgetFactory: the stored list while it exists, else the first.
            val selected = lists.firstOrNull { it.id == storedListId } ?: lists.firstOrNull()
            // The title is the selected list's title, or the fixed fallback text when that title
            // is blank or no list exists.
            views.setTextViewText(R.id.widget_tasks_title, selected?.title.orEmpty().ifBlank { "Задачи" })

            // Tabs show only with two or more lists; e.g. three lists show tabs 1–3 and hide tab
            // 4, while a single list hides the whole bar.
            val shouldShowTabs = lists.size > 1
            views.setViewVisibility(R.id.widget_tasks_tabs, if (shouldShowTabs) View.VISIBLE else View.GONE)
            tabIds.forEachIndexed { index, tabId ->
                val list = lists.getOrNull(index)
                if (list == null || !shouldShowTabs) {
                    views.setViewVisibility(tabId, View.GONE)
                    return@forEachIndexed
                }
                // The active tab gets the active background and primary colour, the others the
                // plain background and muted colour.
                val isActive = list.id == selected?.id
                views.setViewVisibility(tabId, View.VISIBLE)
                // Titles are trimmed, and a blank one gets the fixed fallback label.
                views.setTextViewText(tabId, list.title.trim().ifBlank { "Список" })
                views.setInt(
                    tabId,
                    "setBackgroundResource",
                    if (isActive) palette.activeTabBackgroundRes else palette.tabBackgroundRes
                )
                views.setTextColor(tabId, if (isActive) palette.primaryTextColor else palette.mutedTextColor)
                // Each tab gets its own broadcast, told apart by list id and widget id.
                views.setOnClickPendingIntent(tabId, selectListPendingIntent(context, appWidgetId, list.id))
            }

            val serviceIntent = Intent(context, TasksWidgetRemoteViewsService::class.java).apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                // A distinct URI per widget and list makes a list switch bind a fresh adapter.
                data = Uri.parse("calendarapp-tasks-widget://items/$appWidgetId/${selected?.id.orEmpty()}")
            }
            // The empty view shows the no-tasks text when the factory reports zero rows.
            views.setRemoteAdapter(R.id.widget_tasks_list, serviceIntent)
            views.setEmptyView(R.id.widget_tasks_list, R.id.widget_tasks_empty)
            views.setTextViewText(R.id.widget_tasks_empty, "В этом списке нет задач.")
            views.setViewVisibility(R.id.widget_tasks_list, View.VISIBLE)
            // One template for the whole list; rows supply the action and ids through fill-in
            // intents.
            views.setPendingIntentTemplate(R.id.widget_tasks_list, toggleTemplatePendingIntent(context, appWidgetId))
            return views
        }

        /**
         * The locked frame hides tabs and list and reuses the empty view to show the subscription
         * notice.
         */
        private fun buildLockedRemoteViews(context: Context, appWidgetId: Int): RemoteViews {
            return baseRemoteViews(context, appWidgetId, resolveWidgetPalette(context)).apply {
                setTextViewText(R.id.widget_tasks_title, "Задачи")
                setViewVisibility(R.id.widget_tasks_tabs, View.GONE)
                setViewVisibility(R.id.widget_tasks_list, View.GONE)
                setViewVisibility(R.id.widget_tasks_empty, View.VISIBLE)
                setTextViewText(R.id.widget_tasks_empty, "Виджет доступен с активной подпиской.")
            }
        }

        /**
         * The frame both states share; a tap on the title opens the tasks screen.
         */
        private fun baseRemoteViews(context: Context, appWidgetId: Int, palette: WidgetPalette): RemoteViews {
            return RemoteViews(context.packageName, R.layout.widget_tasks).apply {
                setInt(R.id.widget_tasks_root, "setBackgroundResource", palette.backgroundRes)
                setTextColor(R.id.widget_tasks_title, palette.primaryTextColor)
                setTextColor(R.id.widget_tasks_empty, palette.mutedTextColor)
                setOnClickPendingIntent(R.id.widget_tasks_title, openTasksPendingIntent(context, appWidgetId))
            }
        }

        /**
         * Request code appWidgetId * 67 and a URI carrying the widget id keep one pending intent
         * per widget; e.g. widget 3 uses code 201. FLAG_UPDATE_CURRENT replaces its extras on
         * every build, so the open request's requestId is new each time.
         */
        private fun openTasksPendingIntent(context: Context, appWidgetId: Int): PendingIntent {
            val intent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                putWidgetOpenRequest(
                    WidgetOpenRequest(
                        requestId = System.nanoTime(),
                        calendarId = "",
                        month = YearMonth.now(),
                        selectedDate = null,
                        target = WidgetOpenTarget.TASKS
                    )
                )
                data = Uri.parse("calendarapp-tasks-widget://open/tasks?widgetId=$appWidgetId")
            }
            return PendingIntent.getActivity(
                context,
                appWidgetId * 67,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        /**
         * The request code, listId.hashCode() * 47 + appWidgetId, and the URI with list and widget
         * ids keep each tab's pending intent apart, so FLAG_UPDATE_CURRENT on one tab does not
         * overwrite another's extras.
         */
        private fun selectListPendingIntent(context: Context, appWidgetId: Int, listId: String): PendingIntent {
            val intent = Intent(context, TasksWidgetProvider::class.java).apply {
                action = ACTION_SELECT_LIST
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                putExtra(EXTRA_LIST_ID, listId)
                data = Uri.parse("calendarapp-tasks-widget://list/$listId?widgetId=$appWidgetId")
            }
            return PendingIntent.getBroadcast(
                context,
                listId.hashCode() * 47 + appWidgetId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        /**
         * Each row's fill-in intent adds the action, list and task; the template must stay mutable.
         */
        private fun toggleTemplatePendingIntent(context: Context, appWidgetId: Int): PendingIntent {
            // The base intent has no action or extras of its own; request code appWidgetId * 71
            // gives one template per widget.
            val intent = Intent(context, TasksWidgetProvider::class.java)
            return PendingIntent.getBroadcast(
                context,
                appWidgetId * 71,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
        }
    }
}

/**
 * Returns a copy of this state with the given task toggled and moved to its new position,
 * or null if the list or task was not found or the task is blank.
 */
internal fun TasksState.withToggledTask(listId: String, taskId: String): TasksState? {
    // Set only after the target list is found and its task toggled; it decides between a copy and
    // null.
    var changed = false
    val updatedLists = lists.map { entry ->
        if (entry.id != listId) {
            return@map entry
        }
        // Positions below index into the normalized items, and those normalized items are what get
        // stored.
        val normalized = normalizeTaskItems(entry.items)
        val index = normalized.indexOfFirst { it.id == taskId }
        if (index == -1) {
            // This return leaves withToggledTask itself, not just the map lambda, so a missing
            // task cancels the whole toggle.
            return null
        }
        val item = normalized[index]
        if (item.text.isBlank()) {
            return null
        }
        val wasChecked = item.isChecked
        val updatedItems = normalized.toMutableList()
        // The toggled copy is removed again right away, so the position rules below count only the
        // other items.
        updatedItems[index] = item.copy(isChecked = !wasChecked)
        val toggled = updatedItems.removeAt(index)
        if (wasChecked) {
            // Unchecked task goes right before the first blank item, or to the end.
            val blankIndex = updatedItems.indexOfFirst { it.text.isBlank() }
            // Example: unchecking A in [A✓, C✓, B, ""] removes it to give [C✓, B, ""]; the blank
            // sits at 2, so the result is [C✓, B, A, ""].
            val insertAt = if (blankIndex == -1) updatedItems.size else blankIndex
            updatedItems.add(insertAt, toggled)
        } else {
            // Checked task goes right after the other checked tasks.
            val checkedCount = updatedItems.count { it.isChecked }
            // Example: checking C in [A✓, B, C, ""] removes it to give [A✓, B, ""]; one checked
            // item puts C at 1, giving [A✓, C✓, B, ""]; coerceIn keeps the index within the list.
            updatedItems.add(checkedCount.coerceIn(0, updatedItems.size), toggled)
        }
        changed = true
        entry.copy(items = updatedItems)
    }
    // Null when no list had listId, so the caller skips the write.
    return if (changed) copy(lists = updatedLists) else null
}
