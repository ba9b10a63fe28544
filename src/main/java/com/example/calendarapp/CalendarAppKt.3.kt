package com.example.calendarapp

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.example.calendarapp.core.data.AppDataUsageConsent
import com.example.calendarapp.core.data.OnboardingPrefs
import com.example.calendarapp.core.data.backup.RollingBackupManager
import com.example.calendarapp.core.data.sync.CloudSyncManager
import com.example.calendarapp.core.ui.security.SecurityUiSessionState
import java.io.File
import kotlinx.coroutines.launch

private suspend fun saveConsentCoroutine(context: android.content.Context, consent: AppDataUsageConsent) {
    OnboardingPrefs.saveConsent(context, consent)
}

private fun consentGiven(
    scope: kotlinx.coroutines.CoroutineScope,
    context: android.content.Context,
    consent: AppDataUsageConsent,
) {

    scope.launch {
        saveConsentCoroutine(context, consent)
    }
}

private fun finishTour(
    scope: kotlinx.coroutines.CoroutineScope,
    showTour: MutableState<Boolean>,
    showMenuTour: MutableState<Boolean>,
    context: android.content.Context,
) {

    // The tour is hidden at once; the completion flag is saved afterwards in the background.
    setTourShown(showTour, false)
    setMenuVisible(showMenuTour, false)
    scope.launch {
        // The application context is used so the coroutine does not hold a shorter-lived context.
        OnboardingPrefs.markTourCompleted(context.applicationContext)
    }
}

private fun toggleDrawer(scope: kotlinx.coroutines.CoroutineScope, drawerState: DrawerState) {

    scope.launch {
        runDrawerToggle(drawerState)
    }
}

private suspend fun runDrawerToggle(drawerState: DrawerState) {
    // The open or closed check happens when the coroutine runs, not when the toggle was requested.
    if (drawerState.isOpen) drawerState.close() else drawerState.open()
}

private fun onBackNavigate(
    screen: MutableState<String>,
    pendingBackupFile: MutableState<File?>,
    restoreSourceScreen: MutableState<String>,
    exportingCalendar: MutableState<BaseCalendar?>,
    editingCalendar: MutableState<BaseCalendar?>,
    calendarEditSourceScreen: MutableState<String>,
) {

    // Any screen not listed here, including main itself, goes back to "main".
    when (currentScreen(screen)) {
        "local_saves" -> setScreen(screen, "settings")
        "cloud_sync" -> setScreen(screen, "settings")
        "auto_backups" -> setScreen(screen, "local_saves")
        "backup_create" -> setScreen(screen, "local_saves")
        "cloud_backups" -> setScreen(screen, "local_saves")
        "backup_restore" -> {
            // Delete the staged file before its reference is cleared; otherwise nothing points to
            // it and it stays on disk.
            pendingBackupFile(pendingBackupFile)?.delete()
            setPendingBackupFile(pendingBackupFile, null)
            setScreen(screen, restoreReturnScreen(restoreSourceScreen))
        }
        "calendar_create" -> setScreen(screen, "calendars")
        "calendar_edit" -> {
            // Clear the calendar being edited so a later visit to the edit screen does not reopen
            // it.
            setEditedCalendar(editingCalendar, null)
            setScreen(screen, editTargetScreen(calendarEditSourceScreen))
        }
        "cloud_history" -> setScreen(screen, "cloud_sync")
        "sync_review" -> setScreen(screen, "cloud_sync")
        "calendar_export" -> {
            setExportedCalendar(exportingCalendar, null)
            setScreen(screen, "main")
        }
        else -> setScreen(screen, "main")
    }
}

@Composable
private fun RegisterEditingGuard(context: android.content.Context, screen: MutableState<String>) {
    // The guard is on for every screen outside this set.
    val editingScreens =
        setOf("main", "cloud_sync", "local_saves", "auto_backups", "sync_review", "cloud_history")
    // Keyed on the current screen, so each screen change disposes the old effect, which clears the
    // guard, before the new value is set.
    DisposableEffect(context, currentScreen(screen)) {
        CloudSyncManager.setEditingGuard(
            context,
            "screen",
            currentScreen(screen) !in editingScreens,
        )
        // Leaving composition always turns the guard off.
        onDispose { CloudSyncManager.setEditingGuard(context, "screen", false) }
    }
}

@Composable
private fun LifecycleForegroundEffect(context: android.content.Context) {
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(context, lifecycleOwner) {
        // Both start and stop request a rolling backup; the sync manager gets true on start and
        // false on stop.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START || event == Lifecycle.Event.ON_STOP) {
                RollingBackupManager.request(context)
                CloudSyncManager.onForeground(context, event == Lifecycle.Event.ON_START)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
}

@Composable
private fun SecurityLifecycleEffect(
    securityUiSessionState: SecurityUiSessionState,
    securitySettingsState: androidx.compose.runtime.State<SecuritySettings>,
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the State holder, not its value, so the observer reads the settings current at the
    // time of each event.
    DisposableEffect(securityUiSessionState, lifecycleOwner, securitySettingsState) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP && currentSecuritySettings(securitySettingsState).isConfigured()) {
                securityUiSessionState.reset()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
}

// Navigation depth of a screen: 0 for main, 1 for top-level screens, 2 for nested ones.
private fun screenIndex(screen: String): Int =
    when (screen) {
        "main" -> 0
        "tasks", "calendars", "schedules", "events", "reminders", "notes", "stats", "cooking", "about", "whats_new", "subscription", "settings", "local_saves", "cloud_sync", "sync_review", "cloud_backups",
        "auto_backups", "cloud_history", "backup_restore", "backup_create" -> 1
        "calendar_create", "calendar_export", "schedule_create", "calendar_edit",
        "schedule_edit", "schedule_view" -> 2
        else -> 0
    }
