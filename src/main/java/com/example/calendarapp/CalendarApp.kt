package com.example.calendarapp

import android.content.Context
import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.example.calendarapp.core.auth.YandexAuthSession
import com.example.calendarapp.core.data.SecuritySettings
import com.example.calendarapp.core.models_calendar.BaseCalendar
import com.example.calendarapp.core.notifications.ReminderOpenRequest
import com.example.calendarapp.core.ui.screens.CalendarsSettingsScreen
import com.example.calendarapp.core.ui.screens.CookingScreen
import com.example.calendarapp.core.ui.screens.MainScreen
import com.example.calendarapp.core.ui.screens.MySettingsScreen
import com.example.calendarapp.core.ui.screens.about.AboutAppScreen
import com.example.calendarapp.core.ui.screens.backup.AutoBackupSettingsScreen
import com.example.calendarapp.core.ui.screens.backup.BackupCreateScreen
import com.example.calendarapp.core.ui.screens.backup.BackupRestoreScreen
import com.example.calendarapp.core.ui.screens.backup.CalendarExportScreen
import com.example.calendarapp.core.ui.screens.backup.CloudHistoryScreen
import com.example.calendarapp.core.ui.screens.backup.CloudSyncSettingsScreen
import com.example.calendarapp.core.ui.screens.backup.LocalSavesScreen
import com.example.calendarapp.core.ui.screens.backup.SyncReviewScreen
import com.example.calendarapp.core.ui.screens.backup.YandexCloudSettingsScreen
import com.example.calendarapp.core.ui.screens.createcalendar.CalendarCreateScreen
import com.example.calendarapp.core.ui.screens.events.EventsScreen
import com.example.calendarapp.core.ui.screens.notes.NotesScreen
import com.example.calendarapp.core.ui.screens.reminders.RemindersScreen
import com.example.calendarapp.core.ui.screens.schedules.SchedulesScreen
import com.example.calendarapp.core.ui.screens.schedules.ScheduleCreateScreen
import com.example.calendarapp.core.ui.screens.schedules.ScheduleViewScreen
import com.example.calendarapp.core.ui.screens.schedules.UserScheduleDraft
import com.example.calendarapp.core.ui.screens.stats.MyStatisticsScreen
import com.example.calendarapp.core.ui.screens.subscription.SubscriptionInfoScreen
import com.example.calendarapp.core.ui.screens.tasks.TasksScreen
import com.example.calendarapp.core.ui.security.SecurityUiSessionState
import com.example.calendarapp.core.whatsnew.WhatsNewScreen
import com.example.calendarapp.widget.WidgetOpenRequest
import com.example.calendarapp.widget.WidgetPinSuccessNotice
import kotlinx.coroutines.CoroutineScope
import java.io.File

// Content of the animated screen switch: picks and builds the screen named by the current route.
@Composable
private fun AnimatedContentScope.ScreenContent(
    context: Context,
    pageIndexState: MutableState<Int>,
    badgeCountState: MutableState<Int>,
    widgetRequestState: MutableState<WidgetOpenRequest?>,
    reminderRequestState: MutableState<ReminderOpenRequest?>,
    securitySettingsState: State<SecuritySettings>,
    screenState: MutableState<String>,
    flagState: MutableState<Boolean>,
    notesCalendarIdState: MutableState<String>,
    statsCalendarIdState: MutableState<String>,
    schedulesState: State<List<UserScheduleDraft>>,
    scheduleTabState: MutableState<Int?>,
    editScheduleIndexState: MutableState<Int?>,
    viewScheduleIndexState: MutableState<Int?>,
    editCalendarState: MutableState<BaseCalendar?>,
    editReturnState: MutableState<String>,
    exportCalendarState: MutableState<BaseCalendar?>,
    restoreFileState: MutableState<File?>,
    restoreReturnState: MutableState<String>,
    pinNoticeState: MutableState<WidgetPinSuccessNotice?>,
    tourRunningState: MutableState<Boolean>,
    tourFinishedState: MutableState<Boolean>,
    tourStepState: MutableIntState,
    aboutClicksState: MutableIntState,
    drawerState: DrawerState,
    scope: CoroutineScope,
    session: YandexAuthSession,
    uiSessionState: SecurityUiSessionState,
    onBack: () -> Unit,
    screen: String
) {
    // The route string selects the screen. There is no else branch, so a route not listed here
    // draws nothing.
    when (screen) {
        "main" -> {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // The page index is re-read inside the callbacks, so each step starts from the
                // current value. No bound is applied here; each call moves the index by exactly
                // one.
                val pageIndex = getPageIndex(pageIndexState)
                val badgeCount = getBadgeCount(badgeCountState)
                val widgetRequest = getWidgetRequest(widgetRequestState)
                val reminderRequest = getReminderRequest(reminderRequestState)
                val securitySettings = getSecuritySettings(securitySettingsState)
                // The remembered callbacks are rebuilt only when their keys change. They still see
                // current values because they read the state holders when invoked.
                MainScreen(
                    pageIndex = pageIndex,
                    badgeCount = badgeCount,
                    widgetRequest = widgetRequest,
                    widgetRequestReady = reminderRequest,
                    securitySettings = securitySettings,
                    securityUiSession = uiSessionState,
                    onWidgetRequestHandled = { setWidgetRequest(widgetRequestState, null) },
                    onWidgetRequestReady = remember(onBack) {
                        { dismissReminder(onBack, reminderRequestState) }
                    },
                    onPreviousPage = { setPageIndex(pageIndexState, (getPageIndex(pageIndexState) - 1)) },
                    onNextPage = { setPageIndex(pageIndexState, (getPageIndex(pageIndexState) + 1)) },
                    onMenuClose = remember(scope, drawerState) { { closeDrawer(scope, drawerState) } },
                    onMenuCloudSync = { navigateTo(screenState, "cloud_sync") },
                    drawerOpen = drawerState.isOpen,
                    onOpenDrawer = remember(scope, drawerState) { { openDrawer(scope, drawerState) } },
                    onBadgeChange = { setFlag(flagState, it) },
                    onCreateCalendarClick = { navigateTo(screenState, "calendar_create") },
                    onCalendarNotesClick = {
                        setNotesCalendarId(notesCalendarIdState, it)
                        navigateTo(screenState, "notes")
                    },
                    onCalendarStatsClick = {
                        setStatsCalendarId(statsCalendarIdState, it)
                        navigateTo(screenState, "stats")
                    },
                    onRemindersClick = { navigateTo(screenState, "reminders") },
                    onSchedulesClick = { navigateTo(screenState, "schedules") },
                    onScheduleOpen = remember(schedulesState) { { scheduleId, tabIndex ->
                        val index = getSchedules(schedulesState).indexOfFirst { it.id == scheduleId }
                        // indexOfFirst gives -1 when no schedule has this id, so a missing id
                        // becomes a null view index rather than a negative one.
                        setViewScheduleIndex(viewScheduleIndexState, if (index >= 0) index else null)
                        // The tab is stored even when the schedule was not found, so a later open
                        // of "schedule_view" can pick up this tab.
                        setScheduleTab(scheduleTabState, tabIndex)
                        // The view screen opens only when the id matched. Otherwise the user stays
                        // on the main screen.
                        if (getViewScheduleIndex(viewScheduleIndexState) != null) {
                            navigateTo(screenState, "schedule_view")
                        }
                    } },
                    onTasksClick = { navigateTo(screenState, "tasks") },
                    onEventsClick = { navigateTo(screenState, "events") },
                    onCookingClick = { navigateTo(screenState, "cooking") },
                    onSubscriptionClick = { navigateTo(screenState, "subscription") },
                    onEditCalendarClick = {
                        setEditCalendar(editCalendarState, it)
                        setEditReturnScreen(editReturnState, "main")
                        navigateTo(screenState, "calendar_edit")
                    },
                    onExportCalendarClick = {
                        setExportCalendar(exportCalendarState, it)
                        navigateTo(screenState, "calendar_export")
                    },
                    showWelcome = isWelcomeShown(tourRunningState) || isTourShown(tourFinishedState),
                    tourRunning = isTourShown(tourFinishedState),
                    tourStep = getTourStep(tourStepState),
                    onTourFinish = remember(scope, context) {
                        { finishTour(scope, tourRunningState, tourFinishedState, context) }
                    }
                )
            }
        }
        "notes" -> {
            // The calendar id was stored by onCalendarNotesClick just before navigating here.
            NotesScreen(
                onBack = { navigateTo(screenState, "main") },
                calendarId = getNotesCalendarId(notesCalendarIdState),
                securitySettings = getSecuritySettings(securitySettingsState),
                securityUiSession = uiSessionState,
                onBadgeChange = { setFlag(flagState, it) },
                onOpenCooking = { navigateTo(screenState, "cooking") },
                onCreateCalendar = { navigateTo(screenState, "calendar_create") }
            )
        }
        "stats" -> {
            // The calendar id was stored by onCalendarStatsClick just before navigating here.
            MyStatisticsScreen(
                onBack = { navigateTo(screenState, "main") },
                calendarId = getStatsCalendarId(statsCalendarIdState),
                securitySettings = getSecuritySettings(securitySettingsState),
                securityUiSession = uiSessionState,
                onBadgeChange = { setFlag(flagState, it) },
                onCreateCalendar = { navigateTo(screenState, "calendar_create") }
            )
        }
        "calendars" -> {
            // Editing from this list records "calendars" as the return route, so leaving the
            // editor comes back here and not to "main".
            CalendarsSettingsScreen(
                onBack = { navigateTo(screenState, "main") },
                onAddCalendar = { navigateTo(screenState, "calendar_create") },
                onEditCalendar = {
                    setEditCalendar(editCalendarState, it)
                    setEditReturnScreen(editReturnState, "calendars")
                    navigateTo(screenState, "calendar_edit")
                }
            )
        }
        "tasks" -> TasksScreen(onBack = { navigateTo(screenState, "main") })
        "events" -> EventsScreen(onBack = { navigateTo(screenState, "main") })
        "calendar_export" -> {
            // Back clears the stored calendar so a later export does not reuse it.
            CalendarExportScreen(
                calendar = getExportCalendar(exportCalendarState),
                onBack = {
                    setExportCalendar(exportCalendarState, null)
                    navigateTo(screenState, "main")
                }
            )
        }
        "calendar_edit" -> {
            // "calendar_edit" can be reached with no calendar stored, for example after onCreated
            // cleared it.
            val calendar = getEditCalendar(editCalendarState)
            if (calendar != null) {
                // Back leaves the stored calendar in place, while onCreated clears it. Both return
                // to the route recorded by the caller, either "main" or "calendars".
                CalendarCreateScreen(
                    calendar = calendar,
                    onBack = {
                        navigateTo(screenState, getEditReturnScreen(editReturnState))
                    },
                    onCreated = {
                        navigateTo(screenState, getEditReturnScreen(editReturnState))
                        setEditCalendar(editCalendarState, null)
                    }
                )
            } else {
                // With no calendar to edit, this route shows the calendar list instead, wired the
                // same way as the "calendars" route.
                CalendarsSettingsScreen(
                    onBack = { navigateTo(screenState, "main") },
                    onAddCalendar = { navigateTo(screenState, "calendar_create") },
                    onEditCalendar = {
                        setEditCalendar(editCalendarState, it)
                        setEditReturnScreen(editReturnState, "calendars")
                        navigateTo(screenState, "calendar_edit")
                    }
                )
            }
        }
        "cooking" -> CookingScreen(onBack = { navigateTo(screenState, "main") })
        "reminders" -> {
            // Reminders get the same security settings and UI session as notes and statistics.
            RemindersScreen(
                onBack = { navigateTo(screenState, "main") },
                securitySettings = getSecuritySettings(securitySettingsState),
                securityUiSession = uiSessionState
            )
        }
        "schedules" -> {
            // Create clears the edit index so the form is not filled from an earlier edit. View
            // and edit store the list index chosen on this screen.
            SchedulesScreen(
                schedules = getSchedules(schedulesState),
                onBack = { navigateTo(screenState, "main") },
                onCreate = {
                    setEditScheduleIndex(editScheduleIndexState, null)
                    navigateTo(screenState, "schedule_create")
                },
                onView = {
                    setViewScheduleIndex(viewScheduleIndexState, it)
                    navigateTo(screenState, "schedule_view")
                },
                onEdit = {
                    setEditScheduleIndex(editScheduleIndexState, it)
                    navigateTo(screenState, "schedule_edit")
                },
                onDelete = remember(schedulesState, scope, context) {
                    { deleteSchedule(schedulesState, scope, context, it) }
                }
            )
        }
        "schedule_create" -> {
            // The current route is passed to createSchedule, so any navigation after saving
            // happens there.
            ScheduleCreateScreen(
                onBack = { navigateTo(screenState, "schedules") },
                onSave = remember(scope, context, schedulesState) {
                    { createSchedule(scope, context, schedulesState, screenState, it) }
                }
            )
        }
        "schedule_edit" -> {
            // The stored index can point past the end of the list if schedules changed, so
            // getOrNull yields null instead of throwing.
            val editIndex = getEditScheduleIndex(editScheduleIndexState)
            val editSchedule = if (editIndex != null) schedulesState.value.getOrNull(editIndex) else null
            // The same screen serves create and edit. Here initialSchedule is the looked-up
            // schedule, or null when the index is missing or stale.
            ScheduleCreateScreen(
                onBack = {
                    setEditScheduleIndex(editScheduleIndexState, null)
                    navigateTo(screenState, "schedules")
                },
                onSave = remember(schedulesState, scope, context) {
                    { updateSchedule(scope, editScheduleIndexState, schedulesState, context, screenState, it) }
                },
                initialSchedule = editSchedule
            )
        }
        "schedule_view" -> {
            // As with editing, a stale or null index gives a null schedule, and that null is
            // passed on.
            val viewIndex = getViewScheduleIndex(viewScheduleIndexState)
            val viewSchedule = if (viewIndex != null) schedulesState.value.getOrNull(viewIndex) else null
            // Edit moves the view index into the edit index, then clears the view index and the
            // tab so a later view starts fresh.
            ScheduleViewScreen(
                schedule = viewSchedule,
                initialTabIndex = getScheduleTab(scheduleTabState),
                onBack = {
                    setViewScheduleIndex(viewScheduleIndexState, null)
                    setScheduleTab(scheduleTabState, null)
                    navigateTo(screenState, "schedules")
                },
                onEdit = {
                    val index = getViewScheduleIndex(viewScheduleIndexState)
                    setEditScheduleIndex(editScheduleIndexState, index)
                    setViewScheduleIndex(viewScheduleIndexState, null)
                    setScheduleTab(scheduleTabState, null)
                    navigateTo(screenState, "schedule_edit")
                },
                onDelete = remember(schedulesState, scope, context) {
                    { openScheduleEdit(viewScheduleIndexState, schedulesState, scope, context, scheduleTabState, screenState) }
                }
            )
        }
        "whats_new" -> WhatsNewScreen(onBack = { navigateTo(screenState, "main") })
        "about" -> {
            // Each version click returns to "main" and adds one to the click counter.
            AboutAppScreen(
                onBack = { navigateTo(screenState, "main") },
                onVersionClick = {
                    navigateTo(screenState, "main")
                    setAboutClicks(aboutClicksState, (getAboutClicks(aboutClicksState) + 1))
                }
            )
        }
        "subscription" -> SubscriptionInfoScreen(onBack = { navigateTo(screenState, "main") })
        "settings" -> {
            // Dismissing the pinned-widget notice clears it, so it is not shown again on the next
            // visit.
            MySettingsScreen(
                onBack = { navigateTo(screenState, "main") },
                pinnedWidgetNotice = getPinNotice(pinNoticeState),
                onPinnedWidgetNoticeDismiss = { setPinNotice(pinNoticeState, null) },
                onOpenSubscription = { navigateTo(screenState, "subscription") },
                onOpenCloudSync = { navigateTo(screenState, "cloud_sync") },
                onOpenLocalSaves = { navigateTo(screenState, "local_saves") }
            )
        }
        "sync_review" -> {
            // Review and history both return to "cloud_sync", the screen that opens them.
            SyncReviewScreen(onBack = { navigateTo(screenState, "cloud_sync") })
        }
        "cloud_history" -> {
            CloudHistoryScreen(onBack = { navigateTo(screenState, "cloud_sync") })
        }
        "cloud_sync" -> {
            // Back always goes to "settings", even when this screen was opened from the main menu.
            CloudSyncSettingsScreen(
                session = session,
                onBack = { navigateTo(screenState, "settings") },
                onOpenSyncReview = { navigateTo(screenState, "sync_review") },
                onOpenCloudHistory = { navigateTo(screenState, "cloud_history") }
            )
        }
        "cloud_backups" -> {
            // At most one downloaded restore file is held. The previous one is deleted before it
            // is replaced so it does not stay on disk.
            YandexCloudSettingsScreen(
                session = session,
                onBack = { navigateTo(screenState, "local_saves") },
                onRestoreFile = { file ->
                    getRestoreFile(restoreFileState)?.delete()
                    setRestoreFile(restoreFileState, file)
                    setRestoreReturnScreen(restoreReturnState, "cloud_backups")
                    navigateTo(screenState, "backup_restore")
                }
            )
        }
        "local_saves" -> {
            // A local restore drops any pending cloud file, so the restore screen gets no source
            // file.
            LocalSavesScreen(
                onBack = { navigateTo(screenState, "settings") },
                onOpenAutoBackups = { navigateTo(screenState, "auto_backups") },
                onCreateBackup = { navigateTo(screenState, "backup_create") },
                onRestore = {
                    getRestoreFile(restoreFileState)?.delete()
                    setRestoreFile(restoreFileState, null)
                    setRestoreReturnScreen(restoreReturnState, "local_saves")
                    navigateTo(screenState, "backup_restore")
                },
                onCloudBackups = { navigateTo(screenState, "cloud_backups") }
            )
        }
        "auto_backups" -> {
            AutoBackupSettingsScreen(onBack = { navigateTo(screenState, "local_saves") })
        }
        "backup_create" -> {
            BackupCreateScreen(onBack = { navigateTo(screenState, "local_saves") })
        }
        "backup_restore" -> {
            // Leaving the restore screen deletes the pending file and returns to the route that
            // opened it, "cloud_backups" or "local_saves".
            BackupRestoreScreen(
                onBack = {
                    getRestoreFile(restoreFileState)?.delete()
                    setRestoreFile(restoreFileState, null)
                    navigateTo(screenState, getRestoreReturnScreen(restoreReturnState))
                },
                onRestore = remember(scope, context) {
                    { restoreBackup(scope, badgeCountState, context) }
                },
                restoreSource = getRestoreFile(restoreFileState)?.let { Uri.fromFile(it) }
            )
        }
        "calendar_create" -> {
            // New calendars always return to "calendars", whichever screen started the creation.
            CalendarCreateScreen(
                calendar = null,
                onBack = { navigateTo(screenState, "calendars") },
                onCreated = { navigateTo(screenState, "calendars") }
            )
        }
    }
}
