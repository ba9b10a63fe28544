/*
 * Sets up process-wide state when the app starts, in a fixed order. The theme mode is applied
 * first, and cloud-sync recovery blocks until it finishes. Only then do the subscription cache,
 * rolling backups and cloud sync start. Subscription restore and analytics consent run in
 * coroutines that onCreate does not wait for. Whichever way the restore goes,
 * SubscriptionStatusCache is marked as having finished its initial restore.
 */
package com.example.calendarapp

import android.app.Application
import android.util.Log
import androidx.work.Configuration
import com.example.calendarapp.analytics.Analytics
import com.example.calendarapp.core.data.AppSettingsPrefs
import com.example.calendarapp.core.data.OnboardingPrefs
import com.example.calendarapp.core.data.backup.RollingBackupManager
import com.example.calendarapp.core.data.sync.CloudSyncManager
import com.example.calendarapp.core.store.AppContextHolder
import com.example.calendarapp.core.store.StoreRuntime
import com.example.calendarapp.core.store.SubscriptionRepositoryProvider
import com.example.calendarapp.core.store.SubscriptionStatusCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

private const val SUBSCRIPTION_RESTORE_LOG_TAG = "SubscriptionRestore"

class App : Application(), Configuration.Provider {
    // WorkManager starts on demand from this where no androidx.startup provider runs its
    // initializer first (the Robolectric host installs no content providers).
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        applyStartupThemeMode()
        super.onCreate()
        AppContextHolder.init(this)
        // Blocks the main thread on the IO dispatcher, so the CloudSyncManager.start call below
        // only runs after recovery has returned.
        runBlocking(Dispatchers.IO) {
            CloudSyncManager.recover(this@App)
        }
        SubscriptionStatusCache.init(this)
        RollingBackupManager.start(this)
        CloudSyncManager.start(this)
        restoreRuStoreSubscriptionOnStartup()
        // Analytics starts only with a stored consent; a choice made later is applied when it is
        // recorded.
        CoroutineScope(Dispatchers.Main).launch {
            Analytics.applyConsent(this@App, OnboardingPrefs.getState(this@App).consent)
        }
    }

    private fun applyStartupThemeMode() {
        val cachedMode = AppSettingsPrefs.getCachedThemeMode(this)
        // If reading the stored mode throws, the cached mode is used instead. The result is cached
        // again so the next start begins from the value applied now.
        val storedMode = runCatching {
            runBlocking { AppSettingsPrefs.getThemeMode(this@App) }
        }.getOrDefault(cachedMode)
        AppSettingsPrefs.cacheThemeMode(this, storedMode)
        AppSettingsPrefs.applyAppCompatNightMode(storedMode)
    }

    private fun restoreRuStoreSubscriptionOnStartup() {
        // When subscriptions are not configured, no restore runs, but the initial restore is still
        // marked completed.
        if (!StoreRuntime.subscriptionsConfigured) {
            SubscriptionStatusCache.markInitialRestoreCompleted()
            return
        }
        CoroutineScope(Dispatchers.IO).launch {
            try {
                runCatching { SubscriptionRepositoryProvider.get().restorePurchases() }
                    .onFailure { throwable ->
                        Log.e(SUBSCRIPTION_RESTORE_LOG_TAG, "restore on startup failed: ${throwable::class.java.name}: ${throwable.message}", throwable)
                    }
            } finally {
                // Placed in finally so completion is marked even if the coroutine is cancelled
                // during the restore.
                SubscriptionStatusCache.markInitialRestoreCompleted()
            }
        }
    }
}
