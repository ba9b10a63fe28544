/*
 * Keeps the subscription status in memory as Compose state and persists it to private shared
 * preferences, together with an expiry time and the time activity was last confirmed. init must
 * run first: it loads the saved values and stores the application context, without which later
 * updates change only memory and skip both the disk write and the widget sync. Store results go
 * through updateFromStoreCheck, which may keep a cached active status instead of clearing it.
 * Every change funnels through updateStoredStatus, which also resyncs widget access.
 */
package com.example.calendarapp.core.store

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import com.example.calendarapp.widget.WidgetAccessController
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object SubscriptionStatusCache {
    private const val PREFS_NAME = "subscription_status"
    private const val KEY_HAS_ACTIVE_SUBSCRIPTION = "has_active_subscription"
    private const val KEY_ACTIVE_UNTIL_MS = "active_until_ms"
    private const val KEY_LAST_ACTIVE_CONFIRMED_AT_MS = "last_active_confirmed_at_ms"

    /**
     * Compose state, so UI that reads hasActiveSubscription recomposes when it changes.
     */
    private val hasActiveSubscriptionState = mutableStateOf(false)

    /**
     * Set only by markInitialRestoreCompleted; nothing in this object resets it to false.
     */
    private val initialRestoreCompletedState = mutableStateOf(false)

    var hasActiveSubscription: Boolean
        get() = hasActiveSubscriptionState.value
        private set(value) {
            hasActiveSubscriptionState.value = value
        }

    var initialRestoreCompleted: Boolean
        get() = initialRestoreCompletedState.value
        private set(value) {
            initialRestoreCompletedState.value = value
        }

    /**
     * Zero means no known expiry; diagnostics print it as none.
     */
    var activeUntilMillis: Long = 0L
        private set

    private var lastActiveConfirmedAtMillis: Long = 0L

    /**
     * Volatile so a context stored by init is seen by other threads that call the update methods.
     */
    @Volatile
    private var appContext: Context? = null

    fun diagnosticsText(): String = buildString {
        appendLine("hasActiveSubscription=$hasActiveSubscription")
        appendLine("activeUntilMs=$activeUntilMillis")
        appendLine("activeUntil=${formatDiagnosticTime(activeUntilMillis)}")
        appendLine("lastActiveConfirmedAtMs=$lastActiveConfirmedAtMillis")
        appendLine("lastActiveConfirmedAt=${formatDiagnosticTime(lastActiveConfirmedAtMillis)}")
    }.trimEnd()

    fun init(context: Context) {
        appContext = context.applicationContext
        val sharedPreferences = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        hasActiveSubscription = sharedPreferences.getBoolean(KEY_HAS_ACTIVE_SUBSCRIPTION, false)
        activeUntilMillis = sharedPreferences.getLong(KEY_ACTIVE_UNTIL_MS, 0L)
        lastActiveConfirmedAtMillis = sharedPreferences.getLong(KEY_LAST_ACTIVE_CONFIRMED_AT_MS, 0L)
        WidgetAccessController.sync(context.applicationContext)
    }

    /**
     * True keeps the current expiry and confirmation time; false zeroes both.
     */
    fun update(value: Boolean) {
        updateStoredStatus(
            value = value,
            activeUntil = if (value) activeUntilMillis else 0L,
            lastActiveConfirmedMillis = if (value) lastActiveConfirmedAtMillis else 0L
        )
    }

    fun markInitialRestoreCompleted() {
        initialRestoreCompleted = true
    }

    fun updateFromStoreCheck(value: Boolean, activeUntil: Long?): Boolean {
        val nowMs = System.currentTimeMillis()

        return when {
            value -> {
                updateStoredStatus(
                    value = true,
                    activeUntil = activeUntil ?: activeUntilMillis,
                    lastActiveConfirmedMillis = nowMs
                )
                true
            }

            // When this check passes, nothing is written and the cached active status stands, so a
            // negative store answer does not clear it; the result is still true.
            shouldKeepCachedSubscriptionActive(
                hasActiveSubscription = hasActiveSubscription,
                activeUntilMillis = activeUntilMillis,
                lastActiveConfirmedAtMillis = lastActiveConfirmedAtMillis,
                nowMillis = nowMs
            ) -> true

            else -> {
                updateStoredStatus(
                    value = false,
                    activeUntil = 0L,
                    lastActiveConfirmedMillis = 0L
                )
                false
            }
        }
    }

    private fun updateStoredStatus(
        value: Boolean,
        activeUntil: Long,
        lastActiveConfirmedMillis: Long
    ) {
        // Memory is set before the asynchronous preferences write, so readers see the new value at
        // once.
        hasActiveSubscription = value
        activeUntilMillis = activeUntil
        lastActiveConfirmedAtMillis = lastActiveConfirmedMillis
        val context = appContext
        context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            ?.edit()
            ?.putBoolean(KEY_HAS_ACTIVE_SUBSCRIPTION, value)
            ?.putLong(KEY_ACTIVE_UNTIL_MS, activeUntil)
            ?.putLong(KEY_LAST_ACTIVE_CONFIRMED_AT_MS, lastActiveConfirmedMillis)
            ?.apply()
        context?.let(WidgetAccessController::sync)
    }

    private fun formatDiagnosticTime(value: Long): String {
        // Zero or negative timestamps mean unset and print as none instead of a date.
        if (value <= 0L) return "none"
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(Date(value))
    }
}
