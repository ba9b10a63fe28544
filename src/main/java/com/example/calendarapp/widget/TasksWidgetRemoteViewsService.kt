package com.example.calendarapp.widget

import android.content.Intent
import android.widget.RemoteViewsService

/**
 * Hands the tasks widget's list its factory; the intent carries the widget id.
 */
class TasksWidgetRemoteViewsService : RemoteViewsService() {
    /**
     * This builds a separate factory per call, the same way the schedule service does, and also
     * passes the application context.
     */
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory =
        TasksWidgetFactory(applicationContext, intent)
}
