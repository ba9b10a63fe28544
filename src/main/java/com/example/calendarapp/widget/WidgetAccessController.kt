/*
 * Decides widget access from StoreRuntime's premium flag and keeps the three widget providers
 * enabled and drawn to match it. sync enables any provider component not already enabled, then
 * asks the calendar widget to update in every case, while the tasks and schedule widgets update
 * with access or show their locked state without it. requestPin runs sync first, then asks the
 * launcher to pin the chosen provider only when none of its widgets is placed yet. Its result
 * distinguishes an existing widget, a launcher without pin support, a request the launcher
 * accepted and one it refused or failed.
 */
package com.example.calendarapp.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.SystemClock
import com.example.calendarapp.MainActivity
import com.example.calendarapp.core.store.StoreRuntime

object WidgetAccessController {
    fun hasAccess(): Boolean {
        return StoreRuntime.premiumAccessState.hasPremiumAccess
    }

    fun requestPin(
        context: Context,
        target: WidgetPinTarget = WidgetPinTarget.CALENDAR
    ): WidgetPinRequestResult {
        val applicationContext = context.applicationContext
        // Sync runs first, so the provider is enabled and existing widgets are redrawn before any
        // pin check.
        sync(applicationContext)

        val providerComponent = ComponentName(
            applicationContext,
            getProviderClass(target)
        )
        val appWidgetManager = AppWidgetManager.getInstance(applicationContext)
        val existingWidgetIds = appWidgetManager.getAppWidgetIds(providerComponent)
        // Any placed instance of the provider stops a new request.
        if (existingWidgetIds.isNotEmpty()) {
            return WidgetPinRequestResult.ALREADY_EXISTS
        }

        if (!appWidgetManager.isRequestPinAppWidgetSupported) {
            return WidgetPinRequestResult.UNSUPPORTED
        }

        // A thrown exception becomes false and so NOT_REQUESTED.
        val pinRequested = runCatching {
            appWidgetManager.requestPinAppWidget(
                providerComponent,
                null,
                createWidgetPinSuccessPendingIntent(applicationContext)
            )
        }.getOrDefault(false)

        return if (pinRequested) {
            WidgetPinRequestResult.REQUESTED
        } else {
            WidgetPinRequestResult.NOT_REQUESTED
        }
    }

    private fun getProviderClass(provider: WidgetPinTarget): Class<*> {
        return when (provider) {
            WidgetPinTarget.CALENDAR -> CalendarMonthWidgetProvider::class.java
            WidgetPinTarget.TASKS -> TasksWidgetProvider::class.java
            WidgetPinTarget.SCHEDULE -> ScheduleWidgetProvider::class.java
        }
    }

    fun sync(context: Context) {
        val applicationContext = context.applicationContext
        val providerComponents = listOf(
            ComponentName(applicationContext, CalendarMonthWidgetProvider::class.java),
            ComponentName(applicationContext, TasksWidgetProvider::class.java),
            ComponentName(applicationContext, ScheduleWidgetProvider::class.java)
        )
        val packageManager = applicationContext.packageManager
        val hasAccess = hasAccess()

        // Components in the default or disabled state are switched to enabled; DONT_KILL_APP keeps
        // the running process alive through the change.
        providerComponents.forEach { component ->
            val currentState = packageManager.getComponentEnabledSetting(component)
            if (currentState != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                packageManager.setComponentEnabledSetting(
                    component,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP
                )
            }
        }

        // The calendar widget is updated in both branches; only the tasks and schedule widgets
        // switch to locked views without access.
        if (hasAccess) {
            CalendarMonthWidgetProvider.requestUpdateAll(applicationContext)
            TasksWidgetProvider.requestUpdateAll(applicationContext)
            ScheduleWidgetProvider.requestUpdateAll(applicationContext)
        } else {
            CalendarMonthWidgetProvider.requestUpdateAll(applicationContext)
            TasksWidgetProvider.showLockedStateAll(applicationContext)
            ScheduleWidgetProvider.showLockedStateAll(applicationContext)
        }
    }
}

/**
 * The launcher sends this once the user places the widget; it opens the app with the notice.
 */
private fun createWidgetPinSuccessPendingIntent(context: Context): PendingIntent {
    val intent = Intent(context, MainActivity::class.java).apply {
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or
            Intent.FLAG_ACTIVITY_CLEAR_TOP or
            Intent.FLAG_ACTIVITY_SINGLE_TOP
        // The extra differs on each call, and the fixed request code 7301 with FLAG_UPDATE_CURRENT
        // replaces the previous pending intent's extras.
        putExtra(EXTRA_WIDGET_PIN_SUCCESS_ID, SystemClock.elapsedRealtimeNanos())
    }
    // Mutable, because the launcher fills in the new widget's id.
    return PendingIntent.getActivity(
        context,
        7301,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
    )
}
