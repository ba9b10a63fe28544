package com.example.calendarapp.widget

import android.content.Intent
import android.widget.RemoteViewsService

/**
 * Hands the schedule widget's list its factory; the intent carries the widget id.
 */
class ScheduleWidgetRemoteViewsService : RemoteViewsService() {
    /**
     * A new factory is built on every call and is handed the application context, not the service
     * itself.
     */
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory =
        ScheduleWidgetFactory(applicationContext, intent)
}
