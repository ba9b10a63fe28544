/*
 * Hosts the Compose calendar UI and turns each incoming intent, on first launch and in
 * onNewIntent, into Compose state for widget navigation, widget-pin notices and reminder opens.
 * Intents matched by isRuStorePayIntent are passed to the subscription gateway and trigger a
 * forced subscription restore. Later resumes trigger a throttled restore. The activity also
 * requests notification, exact-alarm and calendar permissions. A calendar grant starts a birthday
 * import on an IO coroutine. The calendar request shares one pending callback slot, which is
 * filled before the permission dialog launches and emptied when its result arrives.
 */
package com.example.calendarapp

import android.Manifest
import android.app.AlarmManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import com.example.calendarapp.core.appicon.LauncherIconController
import com.example.calendarapp.core.appicon.LauncherIconOption
import com.example.calendarapp.core.data.AppSettingsPrefs
import com.example.calendarapp.core.data.SystemCalendarImporter
import com.example.calendarapp.core.events.HolidaySettingsRepository
import com.example.calendarapp.core.notifications.BirthdayNotificationScheduler
import com.example.calendarapp.core.notifications.NotificationScheduler
import com.example.calendarapp.core.notifications.ReminderOpenRequest
import com.example.calendarapp.core.notifications.toReminderOpenRequestOrNull
import com.example.calendarapp.core.store.PlatformSubscriptionGatewayProvider
import com.example.calendarapp.core.store.StoreRuntime
import com.example.calendarapp.core.store.SubscriptionRepositoryProvider
import com.example.calendarapp.widget.CalendarMonthWidgetProvider
import com.example.calendarapp.widget.WidgetOpenRequest
import com.example.calendarapp.widget.WidgetPinSuccessNotice
import com.example.calendarapp.widget.toWidgetOpenRequestOrNull
import com.example.calendarapp.widget.toWidgetPinSuccessNoticeOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    // ===== widget navigation state =====
    private var widgetOpenRequest: WidgetOpenRequest? by mutableStateOf(null)
    /**
     * These fields are Compose snapshot state, so assigning them in onNewIntent recomposes
     * CalendarApp with the new values; the pin notice and reminder request are reset to null
     * through the handled callbacks, while widgetOpenRequest changes only with the next intent.
     */
    private var widgetPinSuccessNotice: WidgetPinSuccessNotice? by mutableStateOf(null)

    // ===== reminder/deep-link state =====
    private var reminderOpenRequest: ReminderOpenRequest? by mutableStateOf(null)

    // ===== runtime permissions =====
    private var pendingCalendarPermissionResult: ((Boolean) -> Unit)? = null
    /**
     * The first onResume follows onCreate and only sets this flag, so restoreSubscription runs
     * only on later resumes.
     */
    private var hasCompletedFirstResume = false
    /**
     * Holds elapsedRealtime at the last restore; forced restores update it too, so they also hold
     * off non-forced restores for 5 seconds.
     */
    private var lastSubscriptionRestoreAtMs = 0L
    /**
     * The result is ignored; a denial is neither logged nor asked for again here.
     */
    private val requestNotifPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }
    /**
     * Both launchers are registered as field initializers, because registerForActivityResult must
     * be called before the activity reaches STARTED.
     */
    private val requestCalendarPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val callback = pendingCalendarPermissionResult
            // The slot is cleared before the callback runs, so a later request cannot fire a stale
            // callback.
            pendingCalendarPermissionResult = null
            if (granted) {
                // A new, unscoped CoroutineScope is not tied to the activity lifecycle, so the
                // import keeps running if the activity is destroyed.
                CoroutineScope(Dispatchers.IO).launch {
                    SystemCalendarImporter.importBirthdays(
                        context = applicationContext,
                        calendarId = "base"
                    )
                }
            } else {
                Log.d("CalDebug", "READ_CALENDAR denied")
            }
            // The callback runs right after the import is launched, not after it finishes.
            callback?.invoke(granted)
        }

    /**
     * A null intent yields false, because its null action never equals ACTION_VIEW.
     */
    private fun isRuStorePayIntent(intent: Intent?): Boolean {
        return intent?.action == Intent.ACTION_VIEW &&
            intent.data?.scheme == "calendarapp-pay"
    }

    private fun restoreSubscription(force: Boolean = false) {
        if (!StoreRuntime.subscriptionsConfigured) return
        val nowMs = SystemClock.elapsedRealtime()
        // Throttle restores unless forced.
        if (!force && nowMs - lastSubscriptionRestoreAtMs < 5_000L) return
        lastSubscriptionRestoreAtMs = nowMs
        CoroutineScope(Dispatchers.IO).launch {
            // Any exception from restorePurchases is caught and only logged; the UI gets no
            // failure signal from here.
            SubscriptionRepositoryProvider.get().runCatching { restorePurchases() }
                .onFailure { error ->
                    Log.e(
                        "SubscriptionReturn",
                        "restore failed: ${error::class.java.name}: ${error.message}",
                        error
                    )
                }
        }
    }

    private fun ensureNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); below that,
        // nothing is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED
            if (!granted) {
                requestNotifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    fun requestNotificationPermissionIfNeeded() {
        ensureNotificationPermission()
    }

    fun requestReminderPermissionsIfNeeded() {
        ensureNotificationPermission()

        // canScheduleExactAlarms exists from API 31; when it returns false, the system settings
        // screen for this package is opened instead of a permission dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val alarmManager = getSystemService(AlarmManager::class.java)
            if (alarmManager != null && !alarmManager.canScheduleExactAlarms()) {
                // runCatching logs the failure if no activity can handle the settings action, such
                // as an ActivityNotFoundException.
                runCatching {
                    val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
                        data = Uri.parse("package:$packageName")
                    }
                    startActivity(intent)
                }.onFailure { error ->
                    Log.e("ReminderPermission", "exact alarm settings failed", error)
                }
            }
        }
    }

    fun requestCalendarPermissionAndImportBirthdaysIfNeeded(onResult: ((Boolean) -> Unit)? = null) {
        ensureCalendarPermissionAndImportBirthdays(onResult)
    }

    /**
     * Does nothing when the setting is off or READ_CALENDAR is missing; unlike the request path,
     * it never asks for the permission.
     */
    fun refreshSystemCalendarBirthdaysIfEnabled() {
        CoroutineScope(Dispatchers.Main).launch {
            val settings = HolidaySettingsRepository.getSettings(applicationContext)
            if (!settings.googleBirthdaysEnabled) return@launch
            val granted = ContextCompat.checkSelfPermission(
                this@MainActivity,
                Manifest.permission.READ_CALENDAR
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED
            if (granted) {
                CoroutineScope(Dispatchers.IO).launch {
                    SystemCalendarImporter.importBirthdays(
                        context = applicationContext,
                        calendarId = "base"
                    )
                }
            }
        }
    }

    private fun ensureLauncherIconApplied() {
        CoroutineScope(Dispatchers.IO).launch {
            val option = LauncherIconOption.fromId(
                AppSettingsPrefs.getLauncherIconId(applicationContext)
            )
            LauncherIconController.applyIcon(applicationContext, option)
        }
    }

    /**
     * With the permission already granted, onResult(true) runs at once. Otherwise the callback
     * waits in the single pending slot, so a second call before the dialog returns replaces the
     * first callback, which then never runs.
     */
    private fun ensureCalendarPermissionAndImportBirthdays(onResult: ((Boolean) -> Unit)? = null) {
        val granted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.READ_CALENDAR
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED

        if (granted) {
            CoroutineScope(Dispatchers.IO).launch {
                SystemCalendarImporter.importBirthdays(
                    context = applicationContext,
                    calendarId = "base"
                )
            }
            onResult?.invoke(true)
        } else {
            pendingCalendarPermissionResult = onResult
            requestCalendarPermission.launch(Manifest.permission.READ_CALENDAR)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so that it is in place before the window and
        // content are created.
        setTheme(R.style.Theme_CalendarApp)
        super.onCreate(savedInstanceState)
        ensureLauncherIconApplied()
        // This covers a payment return that starts the activity fresh; onNewIntent covers one that
        // reaches an existing instance.
        if (isRuStorePayIntent(intent)) {
            PlatformSubscriptionGatewayProvider.get().handleIncomingIntent(intent)
            restoreSubscription(force = true)
        }

        // All three parsers read the same intent, and any of them that does not match stores null.
        widgetOpenRequest = intent.toWidgetOpenRequestOrNull()
        widgetPinSuccessNotice = intent.toWidgetPinSuccessNoticeOrNull()
        reminderOpenRequest = intent.toReminderOpenRequestOrNull()

        setContent {
            CalendarApp(
                widgetOpenRequest = widgetOpenRequest,
                reminderOpenRequest = reminderOpenRequest,
                widgetPinSuccessNotice = widgetPinSuccessNotice,
                onRequestCalendarPermissionImport = ::requestCalendarPermissionAndImportBirthdaysIfNeeded,
                onRefreshSystemCalendarBirthdays = ::refreshSystemCalendarBirthdaysIfEnabled,
                onReminderOpenRequestHandled = { reminderOpenRequest = null },
                onWidgetPinSuccessNoticeHandled = { widgetPinSuccessNotice = null }
            )
        }
        // Reminder and birthday schedules are re-synced on every onCreate, including recreation
        // after a configuration change.
        CoroutineScope(Dispatchers.IO).launch {
            NotificationScheduler.syncDailyCheck(this@MainActivity)
            BirthdayNotificationScheduler.sync(this@MainActivity)
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first one.
        CalendarMonthWidgetProvider.refreshIfStale(applicationContext)
        if (hasCompletedFirstResume) {
            restoreSubscription()
        } else {
            hasCompletedFirstResume = true
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this intent instead of the launch intent.
        setIntent(intent)
        if (isRuStorePayIntent(intent)) {
            PlatformSubscriptionGatewayProvider.get().handleIncomingIntent(intent)
            restoreSubscription(force = true)
        }
        // Each value is overwritten, with null if the intent does not match, so a request the UI
        // has not handled yet is dropped.
        widgetOpenRequest = intent.toWidgetOpenRequestOrNull()
        widgetPinSuccessNotice = intent.toWidgetPinSuccessNoticeOrNull()
        reminderOpenRequest = intent.toReminderOpenRequestOrNull()
    }
}
