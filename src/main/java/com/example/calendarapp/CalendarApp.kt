/*
 * Builds the whole Compose UI of the calendar app around one route string held in a MutableState.
 * CalendarApp collects stored settings as state and remembers every navigation and selection
 * holder. calendarAppContent then gates on onboarding and the calendar permission step, starts the
 * app-wide effects and back handlers, and hands the holders to CalendarAppContent, which draws the
 * drawer and animates between the screens built by ScreenContent. A screen is opened by writing
 * its route, often after setting a companion holder the target reads, such as a calendar, schedule
 * index, backup file or return route; back navigation clears those holders again. Storage work
 * runs in coroutines on one remembered scope and is not awaited before the route changes.
 */
package com.example.calendarapp

import android.content.Context
import android.net.Uri
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.example.calendarapp.core.auth.YandexAuthSession
import com.example.calendarapp.core.data.AppDataUsageConsent
import com.example.calendarapp.core.data.AppSettingsPrefs
import com.example.calendarapp.core.data.OnboardingPrefs
import com.example.calendarapp.core.data.OnboardingState
import com.example.calendarapp.core.data.SchedulesPrefs
import com.example.calendarapp.core.data.SecuritySettings
import com.example.calendarapp.core.data.SubscriptionAnnouncementPrefs
import com.example.calendarapp.core.data.SubscriptionAnnouncementState
import com.example.calendarapp.core.data.WhatsNewPrefs
import com.example.calendarapp.core.data.backup.RollingBackupManager
import com.example.calendarapp.core.data.shouldShowSubscriptionAnnouncement
import com.example.calendarapp.core.data.sync.CloudSyncManager
import com.example.calendarapp.core.data.sync.CloudSyncStatus
import com.example.calendarapp.core.models_calendar.BaseCalendar
import com.example.calendarapp.core.notifications.ReminderOpenRequest
import com.example.calendarapp.core.store.StoreRuntime
import com.example.calendarapp.core.store.SubscriptionStatusCache
import com.example.calendarapp.core.support.buildDeveloperSupportEmailIntent
import com.example.calendarapp.core.ui.bars.DrawerContent
import com.example.calendarapp.core.ui.components.AppConfirmationDialog
import com.example.calendarapp.core.ui.onboarding.WelcomeOnboardingScreen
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
import com.example.calendarapp.core.ui.screens.schedules.ScheduleCreateScreen
import com.example.calendarapp.core.ui.screens.schedules.ScheduleViewScreen
import com.example.calendarapp.core.ui.screens.schedules.SchedulesScreen
import com.example.calendarapp.core.ui.screens.schedules.UserScheduleDraft
import com.example.calendarapp.core.ui.screens.stats.MyStatisticsScreen
import com.example.calendarapp.core.ui.screens.subscription.SubscriptionInfoScreen
import com.example.calendarapp.core.ui.screens.tasks.TasksScreen
import com.example.calendarapp.core.ui.security.SecurityUiSessionState
import com.example.calendarapp.core.ui.security.SecurityUnlockDialog
import com.example.calendarapp.core.ui.security.SecurityUnlockTarget
import com.example.calendarapp.core.ui.security.rememberSecurityUiSessionState
import com.example.calendarapp.core.ui.security.requiresAppLock
import com.example.calendarapp.core.ui.security.securityUnlockBlur
import com.example.calendarapp.core.ui.theme.AppChromeColors
import com.example.calendarapp.core.ui.theme.AppChromeTheme
import com.example.calendarapp.core.ui.theme.AppFontOption
import com.example.calendarapp.core.ui.theme.AppThemeMode
import com.example.calendarapp.core.ui.theme.AppUiScaleOption
import com.example.calendarapp.core.ui.theme.CalendarAppTheme
import com.example.calendarapp.core.ui.theme.CalendarBackgroundSettings
import com.example.calendarapp.core.ui.theme.HeaderStyleSettings
import com.example.calendarapp.core.whatsnew.WhatsNewScreen
import com.example.calendarapp.widget.WidgetOpenRequest
import com.example.calendarapp.widget.WidgetPinSuccessNotice
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Content of the animated screen switch: picks and builds the screen named by the current route.
@Composable
private fun AnimatedContentScope.ScreenContent(
    context: Context,
    yearState: MutableState<Int>,
    dataRestoreRefreshKeyState: MutableState<Int>,
    widgetRequestState: MutableState<WidgetOpenRequest?>,
    reminderRequestState: MutableState<ReminderOpenRequest?>,
    securitySettingsState: State<SecuritySettings>,
    screenState: MutableState<String>,
    isBottomBarDraggingState: MutableState<Boolean>,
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
    isTourPendingState: MutableState<Boolean>,
    isTourPresentedState: MutableState<Boolean>,
    tourPresentationSequenceState: MutableIntState,
    manualTourRequestSequenceState: MutableIntState,
    drawerState: DrawerState,
    scope: CoroutineScope,
    session: YandexAuthSession,
    uiSessionState: SecurityUiSessionState,
    onReminderOpenRequestHandled: () -> Unit,
    screen: String
) {
    // Dispatches on the screen argument that AnimatedContent passes in, not on screenState.value.
    // During a transition the outgoing screen therefore keeps composing its own branch while the
    // incoming one composes the new branch. A route string with no branch here renders nothing.
    when (screen) {
        "main" -> {
            // The main screen is centred in a full-size Box; every other branch fills the animated
            // content directly.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // The year is re-read inside the callbacks, so each step starts from the current
                // value. No bound is applied here; each call moves the year by exactly one.
                val year = getYear(yearState)
                // The key only changes through incrementRefresh after a backup restore, so
                // MainScreen sees a new value each time restored data has been applied, for
                // example 0 before the first restore and 1 after it.
                val dataRestoreRefreshKey = getDataRestoreRefreshKey(dataRestoreRefreshKeyState)
                // These are the same holders that calendarAppContent passes to
                // applyWidgetOpenRequest and applyReminderOpenRequest. MainScreen empties them
                // through onWidgetRequestHandled and onReminderRequestHandled. While either is
                // non-null, the subscription prompt effect keeps the prompt hidden.
                val widgetRequest = getWidgetRequest(widgetRequestState)
                val reminderRequest = getReminderRequest(reminderRequestState)
                // Settings are read through the State here, so this branch recomposes whenever the
                // stored security settings emit a new value.
                val securitySettings = securitySettingsState.readSecuritySettings()
                // Callbacks wrapped in remember keep their identity while their keys are
                // unchanged. The unwrapped lambdas are rebuilt on every recomposition of this
                // branch. showWelcome is true while the tour is pending or presented, whereas
                // tourRunning is true only once it is presented.
                MainScreen(
                    year = year,
                    dataRestoreRefreshKey = dataRestoreRefreshKey,
                    widgetRequest = widgetRequest,
                    reminderRequest = reminderRequest,
                    securitySettings = securitySettings,
                    securityUiSession = uiSessionState,
                    onWidgetRequestHandled = { widgetRequestState.setWidgetOpenRequest(null) },
                    onReminderRequestHandled = remember(onReminderOpenRequestHandled) {
                        { dismissReminderThen(onReminderOpenRequestHandled, reminderRequestState) }
                    },
                    onPreviousPage = { setYear(yearState, (getYear(yearState) - 1)) },
                    onNextPage = { setYear(yearState, (getYear(yearState) + 1)) },
                    onMenuClose = remember(scope, drawerState) { { scope.closeDrawer(drawerState) } },
                    onMenuCloudSync = { screenState.setNavigationTarget("cloud_sync") },
                    drawerOpen = drawerState.isOpen,
                    onOpenDrawer = remember(scope, drawerState) { { scope.openDrawer(drawerState) } },
                    onBottomBarDragChange = { setBottomBarDragging(isBottomBarDraggingState, it) },
                    onCreateCalendarClick = { screenState.setNavigationTarget("calendar_create") },
                    onCalendarNotesClick = {
                        notesCalendarIdState.setCalendarId(it)
                        screenState.setNavigationTarget("notes")
                    },
                    onCalendarStatsClick = {
                        statsCalendarIdState.setCalendarId(it)
                        screenState.setNavigationTarget("stats")
                    },
                    onRemindersClick = { screenState.setNavigationTarget("reminders") },
                    onSchedulesClick = { screenState.setNavigationTarget("schedules") },
                    onScheduleOpen = remember(schedulesState) { { scheduleId, tabIndex ->
                        val index = schedulesState.readScheduleDrafts().indexOfFirst { it.id == scheduleId }
                        // indexOfFirst returns -1 when no draft carries that id, and that case is
                        // stored as null instead of a negative index. Because the drafts are read
                        // at call time, a list that changed since composition is still searched as
                        // it is now.
                        viewScheduleIndexState.setViewScheduleIndex(if (index >= 0) index else null)
                        // The tab index is stored whether or not the schedule was found.
                        scheduleTabState.setScheduleTab(tabIndex)
                        // The route changes only if the lookup succeeded. For example, an id held
                        // by the third draft stores index 2 and opens schedule_view, while an
                        // unknown id leaves the user on main.
                        if (getViewScheduleIndex(viewScheduleIndexState) != null) {
                            screenState.setNavigationTarget("schedule_view")
                        }
                    } },
                    onTasksClick = { screenState.setNavigationTarget("tasks") },
                    onEventsClick = { screenState.setNavigationTarget("events") },
                    onCookingClick = { screenState.setNavigationTarget("cooking") },
                    onSubscriptionClick = { screenState.setNavigationTarget("subscription") },
                    onEditCalendarClick = {
                        editCalendarState.setEditingCalendar(it)
                        editReturnState.setCalendarEditSourceScreen("main")
                        screenState.setNavigationTarget("calendar_edit")
                    },
                    onExportCalendarClick = {
                        exportCalendarState.setExportingCalendar(it)
                        screenState.setNavigationTarget("calendar_export")
                    },
                    showWelcome = isTourPendingOf(isTourPendingState) || isTourPresentedOf(isTourPresentedState),
                    tourRunning = isTourPresentedOf(isTourPresentedState),
                    tourPresentationSequence = tourPresentationSequenceOf(tourPresentationSequenceState),
                    onTourFinish = remember(scope, context) {
                        { finishTour(scope, isTourPendingState, isTourPresentedState, context) }
                    }
                )
            }
        }
        "notes" -> {
            // calendarId is whatever was written last: the id passed by MainScreen's
            // onCalendarNotesClick, or "base" when the drawer entry was used. The plain remember
            // default is also "base".
            NotesScreen(
                onBack = { screenState.setNavigationTarget("main") },
                calendarId = getNotesCalendarId(notesCalendarIdState),
                securitySettings = securitySettingsState.readSecuritySettings(),
                securityUiSession = uiSessionState,
                onBadgeChange = { setBottomBarDragging(isBottomBarDraggingState, it) },
                onOpenCooking = { screenState.setNavigationTarget("cooking") },
                onCreateCalendar = { screenState.setNavigationTarget("calendar_create") }
            )
        }
        "stats" -> {
            // Same pattern as notes: the stats calendar id comes from MainScreen's
            // onCalendarStatsClick or is reset to "base" by the drawer entry.
            MyStatisticsScreen(
                onBack = { screenState.setNavigationTarget("main") },
                calendarId = getStatsCalendarId(statsCalendarIdState),
                securitySettings = securitySettingsState.readSecuritySettings(),
                securityUiSession = uiSessionState,
                onBadgeChange = { setBottomBarDragging(isBottomBarDraggingState, it) },
                onCreateCalendar = { screenState.setNavigationTarget("calendar_create") }
            )
        }
        "calendars" -> {
            // Editing from this list records "calendars" as the return route, so both back and a
            // finished save on calendar_edit come back here instead of main.
            CalendarsSettingsScreen(
                onBack = { screenState.setNavigationTarget("main") },
                onAddCalendar = { screenState.setNavigationTarget("calendar_create") },
                onEditCalendar = {
                    editCalendarState.setEditingCalendar(it)
                    editReturnState.setCalendarEditSourceScreen("calendars")
                    screenState.setNavigationTarget("calendar_edit")
                }
            )
        }
        "tasks" -> TasksScreen(onBack = { screenState.setNavigationTarget("main") })
        "events" -> EventsScreen(onBack = { screenState.setNavigationTarget("main") })
        "calendar_export" -> {
            // The calendar comes from exportCalendarState, set by MainScreen's
            // onExportCalendarClick, and is passed through even when null. Back clears the holder
            // before returning to main, just as system back does in onBackNavigate.
            CalendarExportScreen(
                calendar = getExportCalendar(exportCalendarState),
                onBack = {
                    exportCalendarState.setExportingCalendar(null)
                    screenState.setNavigationTarget("main")
                }
            )
        }
        "calendar_edit" -> {
            // editCalendarState is set by the edit callbacks on main and calendars, together with
            // the return route in editReturnState.
            val calendar = getEditCalendar(editCalendarState)
            // The holder can be null while the route is still calendar_edit. After onCreated
            // clears it, the outgoing branch recomposes during the exit animation with null. Also,
            // the route survives Activity recreation through rememberSaveable, but this holder
            // uses plain remember. In both cases the calendars list is drawn instead.
            if (calendar != null) {
                // onCreated writes the route first and clears the edited calendar second. Both
                // writes happen in the same callback, so they are applied together before the next
                // frame.
                CalendarCreateScreen(
                    calendar = calendar,
                    onBack = {
                        screenState.setNavigationTarget(getEditReturnScreen(editReturnState))
                    },
                    onCreated = {
                        screenState.setNavigationTarget(getEditReturnScreen(editReturnState))
                        editCalendarState.setEditingCalendar(null)
                    }
                )
            } else {
                // The fallback list uses the same callbacks as the calendars branch, so choosing a
                // calendar here fills the holder and reopens calendar_edit with a real calendar.
                CalendarsSettingsScreen(
                    onBack = { screenState.setNavigationTarget("main") },
                    onAddCalendar = { screenState.setNavigationTarget("calendar_create") },
                    onEditCalendar = {
                        editCalendarState.setEditingCalendar(it)
                        editReturnState.setCalendarEditSourceScreen("calendars")
                        screenState.setNavigationTarget("calendar_edit")
                    }
                )
            }
        }
        "cooking" -> CookingScreen(onBack = { screenState.setNavigationTarget("main") })
        "reminders" -> {
            // Reminders get both the stored security settings and the shared unlock session, so an
            // unlock done elsewhere in this session also counts here.
            RemindersScreen(
                onBack = { screenState.setNavigationTarget("main") },
                securitySettings = securitySettingsState.readSecuritySettings(),
                securitySession = uiSessionState
            )
        }
        "schedules" -> {
            // The screen reports positions in the list it was given. onView and onEdit store that
            // position for the view and edit routes. onCreate clears the edit index so no index
            // from an earlier edit is left behind.
            SchedulesScreen(
                schedules = schedulesState.readScheduleDrafts(),
                onBack = { screenState.setNavigationTarget("main") },
                onCreate = {
                    editScheduleIndexState.setEditScheduleIndex(null)
                    screenState.setNavigationTarget("schedule_create")
                },
                onView = {
                    viewScheduleIndexState.setViewScheduleIndex(it)
                    screenState.setNavigationTarget("schedule_view")
                },
                onEdit = {
                    editScheduleIndexState.setEditScheduleIndex(it)
                    screenState.setNavigationTarget("schedule_edit")
                },
                onDelete = remember(schedulesState, scope, context) {
                    { scope.deleteScheduleFromList(schedulesState, context, it) }
                }
            )
        }
        "schedule_create" -> {
            // Only this branch appends a new draft, through saveScheduleDraft. No initialSchedule
            // is passed, so the editor starts without one.
            ScheduleCreateScreen(
                onBack = { screenState.setNavigationTarget("schedules") },
                onSave = remember(scope, context, schedulesState) {
                    { scope.saveScheduleDraft(context, schedulesState, screenState, it) }
                }
            )
        }
        "schedule_edit" -> {
            // The edit index was set by SchedulesScreen.onEdit or moved over from the view
            // screen's onEdit.
            val editIndex = getEditScheduleIndex(editScheduleIndexState)
            // getOrNull yields null for a missing or out-of-range index, so the editor opens with
            // no initial schedule instead of throwing. For example, index 3 with only three drafts
            // gives null.
            val editSchedule = if (editIndex != null) schedulesState.value.getOrNull(editIndex) else null
            // Saving goes through updateScheduleAtIndex, which rereads the index from the holder
            // at call time rather than using editIndex captured here.
            ScheduleCreateScreen(
                onBack = {
                    editScheduleIndexState.setEditScheduleIndex(null)
                    screenState.setNavigationTarget("schedules")
                },
                onSave = remember(schedulesState, scope, context) {
                    { scope.updateScheduleAtIndex(editScheduleIndexState, schedulesState, context, screenState, it) }
                },
                initialSchedule = editSchedule
            )
        }
        "schedule_view" -> {
            // The view index comes from SchedulesScreen.onView or MainScreen's onScheduleOpen.
            val viewIndex = getViewScheduleIndex(viewScheduleIndexState)
            // As in the edit branch, an index past the end of the current list gives a null
            // schedule, and that null is handed to the screen.
            val viewSchedule = if (viewIndex != null) schedulesState.value.getOrNull(viewIndex) else null
            // onEdit moves the index from the view holder to the edit holder and clears the view
            // index and tab, so only one of the two holders is set after the switch.
            ScheduleViewScreen(
                schedule = viewSchedule,
                initialTabIndex = getScheduleTab(scheduleTabState),
                onBack = {
                    viewScheduleIndexState.setViewScheduleIndex(null)
                    scheduleTabState.setScheduleTab(null)
                    screenState.setNavigationTarget("schedules")
                },
                onEdit = {
                    val index = getViewScheduleIndex(viewScheduleIndexState)
                    editScheduleIndexState.setEditScheduleIndex(index)
                    viewScheduleIndexState.setViewScheduleIndex(null)
                    scheduleTabState.setScheduleTab(null)
                    screenState.setNavigationTarget("schedule_edit")
                },
                onDelete = remember(schedulesState, scope, context) {
                    { scope.deleteViewedSchedule(viewScheduleIndexState, schedulesState, context, scheduleTabState, screenState) }
                }
            )
        }
        "whats_new" -> WhatsNewScreen(onBack = { screenState.setNavigationTarget("main") })
        "about" -> {
            // Tapping the version returns to main and raises the manual tour request sequence by
            // one. For example, 0 becomes 1 on the first tap and 2 on the second. Because both the
            // sequence and the route change, the manual tour LaunchedEffect in calendarAppContent
            // restarts.
            AboutAppScreen(
                onBack = { screenState.setNavigationTarget("main") },
                onVersionClick = {
                    screenState.setNavigationTarget("main")
                    manualTourRequestSequenceState.setManualTourRequestSequence((manualTourRequestSequenceOf(manualTourRequestSequenceState) + 1))
                }
            )
        }
        "subscription" -> SubscriptionInfoScreen(onBack = { screenState.setNavigationTarget("main") })
        "settings" -> {
            // The pin notice shown here is the one that applyWidgetPinSuccessNotice was given the
            // holder for. Dismissing it only clears the holder.
            MySettingsScreen(
                onBack = { screenState.setNavigationTarget("main") },
                pinnedWidgetNotice = getPinNotice(pinNoticeState),
                onPinnedWidgetNoticeDismiss = { pinNoticeState.setWidgetPinNotice(null) },
                onOpenSubscription = { screenState.setNavigationTarget("subscription") },
                onOpenCloudSync = { screenState.setNavigationTarget("cloud_sync") },
                onOpenLocalSaves = { screenState.setNavigationTarget("local_saves") }
            )
        }
        "sync_review" -> {
            // Sync review and cloud history both return to cloud_sync, which matches
            // onBackNavigate for system back.
            SyncReviewScreen(onBack = { screenState.setNavigationTarget("cloud_sync") })
        }
        "cloud_history" -> {
            CloudHistoryScreen(onBack = { screenState.setNavigationTarget("cloud_sync") })
        }
        "cloud_sync" -> {
            // The auth session is the single instance remembered per Context in CalendarApp,
            // shared with the cloud backups screen.
            CloudSyncSettingsScreen(
                session = session,
                onBack = { screenState.setNavigationTarget("settings") },
                onOpenSyncReview = { screenState.setNavigationTarget("sync_review") },
                onOpenCloudHistory = { screenState.setNavigationTarget("cloud_history") }
            )
        }
        "cloud_backups" -> {
            // On restore, the file held before is deleted from disk before the new one replaces
            // it. The return route is set to cloud_backups, so leaving backup_restore comes back
            // here.
            YandexCloudSettingsScreen(
                authSession = session,
                onBack = { screenState.setNavigationTarget("local_saves") },
                onRestoreBackup = { file ->
                    getRestoreFile(restoreFileState)?.delete()
                    restoreFileState.setPendingFile(file)
                    restoreReturnState.setRestoreSourceScreen("cloud_backups")
                    screenState.setNavigationTarget("backup_restore")
                }
            )
        }
        "local_saves" -> {
            // onRestore deletes any pending file and stores null. BackupRestoreScreen therefore
            // gets a null restoreSource when opened from local saves, and back returns to
            // local_saves.
            LocalSavesScreen(
                onBack = { screenState.setNavigationTarget("settings") },
                onOpenAutoBackups = { screenState.setNavigationTarget("auto_backups") },
                onCreateBackup = { screenState.setNavigationTarget("backup_create") },
                onRestore = {
                    getRestoreFile(restoreFileState)?.delete()
                    restoreFileState.setPendingFile(null)
                    restoreReturnState.setRestoreSourceScreen("local_saves")
                    screenState.setNavigationTarget("backup_restore")
                },
                onCloudBackups = { screenState.setNavigationTarget("cloud_backups") }
            )
        }
        "auto_backups" -> {
            // Auto backups and backup creation both return to local saves.
            AutoBackupSettingsScreen(onBack = { screenState.setNavigationTarget("local_saves") })
        }
        "backup_create" -> {
            BackupCreateScreen(onBack = { screenState.setNavigationTarget("local_saves") })
        }
        "backup_restore" -> {
            // restoreSource is a file Uri of the pending backup, or null when local saves opened
            // the screen. Back deletes that file, clears the holder and returns to the recorded
            // source route. A finished restore goes through incrementRefresh.
            BackupRestoreScreen(
                onBack = {
                    getRestoreFile(restoreFileState)?.delete()
                    restoreFileState.setPendingFile(null)
                    screenState.setNavigationTarget(getRestoreReturnScreen(restoreReturnState))
                },
                onRestore = remember(scope, context) {
                    { scope.incrementRefresh(dataRestoreRefreshKeyState, context) }
                },
                restoreSource = getRestoreFile(restoreFileState)?.let { Uri.fromFile(it) }
            )
        }
        "calendar_create" -> {
            // Both back and a finished creation go to calendars, even when creation was started
            // from main or from notes and stats.
            CalendarCreateScreen(
                calendar = null,
                onBack = { screenState.setNavigationTarget("calendars") },
                onCreated = { screenState.setNavigationTarget("calendars") }
            )
        }
    }
}

// Root of the app, called by MainActivity.setContent: remembers the state the parts below read,
// applies the theme and shows the onboarding, drawer and current screen.
@Composable
fun CalendarApp(
    widgetOpenRequest: WidgetOpenRequest?,
    reminderOpenRequest: ReminderOpenRequest?,
    widgetPinSuccessNotice: WidgetPinSuccessNotice?,
    onRequestCalendarPermissionImport: (((Boolean) -> Unit)?) -> Unit,
    onRefreshSystemCalendarBirthdays: () -> Unit,
    onReminderOpenRequestHandled: () -> Unit,
    onWidgetPinSuccessNoticeHandled: () -> Unit,
) {
    // The Context is the remember key for every flow below, so a new Context builds new flows and
    // a new auth session.
    val context = LocalContext.current
    // Every launch in the helpers of this file runs on this scope, which Compose cancels when
    // CalendarApp leaves the composition.
    val scope = rememberCoroutineScope()
    // Each flow is created once per Context so that collectAsState does not restart collection on
    // recomposition. The initial value is shown until the first emission. The theme mode starts
    // from a cached value, while the header, background, font, scale and roundness start from
    // defaults.
    val themeMode = remember(context) { AppSettingsPrefs.themeModeFlow(context) }.collectAsState(AppSettingsPrefs.getCachedThemeMode(context))
    val headerStyle = remember(context) { AppSettingsPrefs.headerStyleSettingsFlow(context) }.collectAsState(AppSettingsPrefs.DEFAULT_HEADER_SETTINGS)
    val background = remember(context) { AppSettingsPrefs.calendarBackgroundSettingsFlow(context) }.collectAsState(AppSettingsPrefs.DEFAULT_CALENDAR_BACKGROUND_SETTINGS)
    val font = remember(context) { AppSettingsPrefs.appFontFlow(context) }.collectAsState(AppFontOption.fromStorageValue(null))
    val uiScale = remember(context) { AppSettingsPrefs.uiScaleFlow(context) }.collectAsState(AppUiScaleOption.fromStorageValue(null))
    val tileRoundness = remember(context) { AppSettingsPrefs.calendarTileRoundnessFlow(context) }.collectAsState(AppSettingsPrefs.normalizeCalendarTileRoundness(null))
    // Security settings start from a default SecuritySettings until the stored ones arrive.
    val securitySettings = remember(context) { AppSettingsPrefs.securitySettingsFlow(context) }.collectAsState(SecuritySettings())
    // Onboarding and the announcement start as null rather than a default, so a null value means
    // the stored state has not been read yet. With a null onboarding state, calendarAppContent
    // draws only a blank background.
    val onboarding = remember(context) { OnboardingPrefs.stateFlow(context) }.collectAsState<OnboardingState, OnboardingState?>(null)
    val announcement = remember(context) { SubscriptionAnnouncementPrefs.stateFlow(context) }.collectAsState<SubscriptionAnnouncementState, SubscriptionAnnouncementState?>(null)
    // Until the first emission the schedule list is empty, and every schedule index holder points
    // into this list.
    val schedules = remember(context) { SchedulesPrefs.schedulesFlow(context) }.collectAsState(emptyList())
    val whatsNewDot = remember(context) { WhatsNewPrefs.showDotFlow(context) }.collectAsState(false)
    // The session is built from the application context, so it does not keep a reference to the
    // Activity.
    val yandexSession = remember(context) { YandexAuthSession(context.applicationContext) }
    // The drawer starts closed; its state is plain remembered and is not saved across recreation.
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // The theme wraps everything below, so AppChromeTheme.colors read in calendarAppContent
    // already reflects these settings.
    CalendarAppTheme(themeMode.readThemeMode(), headerStyle.readHeaderStyle(), background.readBackgroundSettings(), font.readFontOption(), uiScale.readUiScaleOption(), tileRoundness.readFloat()) {
        // Only currentScreen and year use rememberSaveable, so they survive Activity recreation.
        // Every other holder starts over then; for example, a restored calendar_edit route arrives
        // with editingCalendar null. The positional arguments must follow the parameter order of
        // calendarAppContent.
        calendarAppContent(
            scope, context, rememberSecurityUiSessionState(), drawerState, announcement, LocalLifecycleOwner.current,
            securitySettings, widgetOpenRequest, reminderOpenRequest, widgetPinSuccessNotice, onWidgetPinSuccessNoticeHandled,
            onReminderOpenRequestHandled, onRequestCalendarPermissionImport, onRefreshSystemCalendarBirthdays, onboarding,
            currentScreen = rememberSaveable { mutableStateOf("main") },
            isTourPending = remember { mutableStateOf(false) },
            isTourPresented = remember { mutableStateOf(false) },
            pendingWidgetRequest = remember { mutableStateOf(null) },
            pendingReminderRequest = remember { mutableStateOf(null) },
            handledCalendarPermissionThisSession = remember { mutableStateOf(false) },
            year = rememberSaveable { mutableStateOf(LocalDate.now().year) },
            dataRestoreRefreshKey = remember { mutableStateOf(0) },
            manualTourRequestSequence = remember { mutableIntStateOf(0) },
            handledManualTourRequestSequence = remember { mutableIntStateOf(0) },
            tourPresentationSequence = remember { mutableIntStateOf(0) },
            notesCalendarId = remember { mutableStateOf("base") },
            statsCalendarId = remember { mutableStateOf("base") },
            schedulesState = schedules,
            whatsNewDotState = whatsNewDot,
            yandexSession = yandexSession,
            isBottomBarDragging = remember { mutableStateOf(false) },
            scheduleTab = remember { mutableStateOf(null) },
            editScheduleIndex = remember { mutableStateOf(null) },
            viewScheduleIndex = remember { mutableStateOf(null) },
            editingCalendar = remember { mutableStateOf(null) },
            calendarEditSourceScreen = remember { mutableStateOf("main") },
            exportingCalendar = remember { mutableStateOf(null) },
            pendingBackupFile = remember { mutableStateOf(null) },
            restoreSourceScreen = remember { mutableStateOf("local_saves") },
            widgetPinNoticeState = remember { mutableStateOf(null) },
            subscriptionPromptVisible = remember { mutableStateOf(false) },
        )
    }
}

/**
 * The handled sequence is passed with the request sequence to calendarAppManualTour; both start at
 * 0.
 */
internal fun handledManualTourRequestSequenceOf(state: MutableIntState): Int = state.intValue
internal fun setHandledManualTourRequestSequence(state: MutableIntState, value: Int) { state.intValue = value }
internal fun setTourPresentationSequence(state: MutableIntState, value: Int) { state.intValue = value }
internal fun setBottomBarDragging(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setHandledCalendarPermission(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// Small helpers that read and write Compose state holders used by the calendar app's composables.
private fun launchCalendarAppBackgroundTask5(scope: CoroutineScope, context: Context) {
scope.launch {
com.example.calendarapp.core.data.sync.CloudSyncManager.refreshRestored(context)
}
}
private fun getYear(state: MutableState<Int>): Int {
return state.value
}
private fun setYear(state: MutableState<Int>, value: Int) { state.value = value }
private fun getNotesCalendarId(state: MutableState<String>): String {
return state.value
}
private fun getEditCalendar(state: MutableState<BaseCalendar?>): BaseCalendar? {
return state.value
}
private fun getExportCalendar(state: MutableState<BaseCalendar?>): BaseCalendar? {
return state.value
}
private fun getStatsCalendarId(state: MutableState<String>): String {
return state.value
}
private fun getScheduleTab(state: MutableState<Int?>): Int? {
return state.value
}
private fun getEditScheduleIndex(state: MutableState<Int?>): Int? {
return state.value
}
private fun getViewScheduleIndex(state: MutableState<Int?>): Int? {
return state.value
}
private fun isTourPendingOf(state: MutableState<Boolean>): Boolean {
return state.value
}
private fun setFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun getDataRestoreRefreshKey(state: MutableState<Int>): Int {
return state.value
}
private fun setBadgeCount(state: MutableState<Int>, value: Int) { state.value = value }
private fun getEditReturnScreen(state: MutableState<String>): String {
return state.value
}
private fun getRestoreFile(state: MutableState<File?>): File? {
return state.value
}
private fun getWidgetRequest(state: MutableState<WidgetOpenRequest?>): WidgetOpenRequest? {
return state.value
}
private fun getReminderRequest(state: MutableState<ReminderOpenRequest?>): ReminderOpenRequest? {
return state.value
}
private fun getPinNotice(state: MutableState<WidgetPinSuccessNotice?>): WidgetPinSuccessNotice? {
return state.value
}
private fun isTourShown(state: MutableState<Boolean>): Boolean {
return state.value
}
private fun setTourShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isMenuVisible(state: MutableState<Boolean>): Boolean {
return state.value
}
private fun setMenuVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * Internal so that other files in the module can read the tour flag the same way.
 */
internal fun isTourPresentedOf(state: MutableState<Boolean>): Boolean {
return state.value
}
internal fun setTourPresented(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun getTourStep(state: MutableIntState): Int {
return state.intValue
}
internal fun manualTourRequestSequenceOf(state: MutableIntState): Int {
return state.intValue
}
internal fun tourPresentationSequenceOf(state: MutableIntState): Int {
return state.intValue
}
private fun isBottomBarDragging(state: MutableState<Boolean>): Boolean {
return state.value
}
internal fun setTourPending(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun getRestoreReturnScreen(state: MutableState<String>): String {
return state.value
}
/**
 * Read during composition, this subscribes the caller to the route, so LaunchedEffect keys built
 * from it restart on each route change.
 */
internal fun currentScreenOf(state: MutableState<String>): String {
return state.value
}

// Root content of the calendar app: picks the onboarding, permission or main surface
// and sets up the launched effects, back handlers and disposable effects that keep state in sync.
@Composable
private fun calendarAppContent(
    scope: CoroutineScope,
    context: Context,
    securitySessionState: SecurityUiSessionState,
    drawerState: DrawerState,
    subscriptionAnnouncementState: State<SubscriptionAnnouncementState?>,
    lifecycleOwner: LifecycleOwner,
    securitySettingsState: State<SecuritySettings>,
    widgetOpenRequest: WidgetOpenRequest?,
    reminderOpenRequest: ReminderOpenRequest?,
    widgetPinSuccessNotice: WidgetPinSuccessNotice?,
    onWidgetPinSuccessNoticeShown: () -> Unit,
    onReminderOpenRequestHandled: () -> Unit,
    onRequestCalendarPermissionImport: (((Boolean) -> Unit)?) -> Unit,
    onRefreshSystemCalendarBirthdays: () -> Unit,
    onboardingState: State<OnboardingState?>,
    currentScreen: MutableState<String>,
    isTourPending: MutableState<Boolean>,
    isTourPresented: MutableState<Boolean>,
    pendingWidgetRequest: MutableState<WidgetOpenRequest?>,
    pendingReminderRequest: MutableState<ReminderOpenRequest?>,
    handledCalendarPermissionThisSession: MutableState<Boolean>,
    year: MutableState<Int>,
    dataRestoreRefreshKey: MutableState<Int>,
    manualTourRequestSequence: MutableIntState,
    handledManualTourRequestSequence: MutableIntState,
    tourPresentationSequence: MutableIntState,
    notesCalendarId: MutableState<String>,
    statsCalendarId: MutableState<String>,
    schedulesState: State<List<UserScheduleDraft>>,
    whatsNewDotState: State<Boolean>,
    yandexSession: YandexAuthSession,
    isBottomBarDragging: MutableState<Boolean>,
    scheduleTab: MutableState<Int?>,
    editScheduleIndex: MutableState<Int?>,
    viewScheduleIndex: MutableState<Int?>,
    editingCalendar: MutableState<BaseCalendar?>,
    calendarEditSourceScreen: MutableState<String>,
    exportingCalendar: MutableState<BaseCalendar?>,
    pendingBackupFile: MutableState<File?>,
    restoreSourceScreen: MutableState<String>,
    widgetPinNoticeState: MutableState<WidgetPinSuccessNotice?>,
    subscriptionPromptVisible: MutableState<Boolean>,
) {
    // Read at composition inside CalendarAppTheme, so these colors match the current theme
    // settings.
    val appColors = AppChromeTheme.colors
    // While the stored onboarding state is still unknown, the early return skips every effect and
    // handler below, so none of them starts before onboarding is read.
    val onboarding = onboardingState.value ?: run {
        // A plain surface fills the screen in the theme's background colour while waiting.
        androidx.compose.material3.Surface(Modifier.fillMaxSize(), color = appColors.screenBackground) {}
        return
    }
    // The welcome flow takes precedence over every other surface. This branch stays until the
    // onboarding flow emits a state without needsWelcomeFlow.
    if (onboarding.needsWelcomeFlow) {
        // The accept callback is remembered per scope and Context and passes the chosen consent to
        // consentGiven.
        val onAccept = remember(scope, context) { { consent: AppDataUsageConsent -> consentGiven(scope, context, consent) } }
        WelcomeOnboardingScreen(onAccept)
        return
    }
    // The session flag ends this branch once the permission answer has been handled, even before
    // the stored onboarding state reflects it. The flag uses plain remember, so it starts false
    // again when CalendarApp is recreated.
    if (onboarding.needsCalendarPermissionStep && !handledCalendarPermissionThisSession.value) {
        androidx.compose.material3.Surface(Modifier.fillMaxSize(), color = appColors.screenBackground) {}
        // Keyed on Unit, so the request is made once each time this branch enters composition. The
        // answer arrives in a plain callback and is moved onto the scope because
        // handleCalendarPermission is a suspend call.
        androidx.compose.runtime.LaunchedEffect(Unit) {
            onRequestCalendarPermissionImport { granted -> scope.launch { handleCalendarPermission(granted, context, handledCalendarPermissionThisSession) } }
        }
        return
    }
    // The app counts as locked when the settings require a lock and this UI session has not been
    // unlocked. SecurityLifecycleEffect resets the session on stop, and unlockApp sets it again.
    val isAppLocked = securitySettingsState.readSecuritySettings().requiresAppLock() && !securitySessionState.appUnlocked
    // Premium access and initialRestoreCompleted are read here and used both as effect keys and
    // inside the check.
    val storeRuntime = StoreRuntime.premiumAccessState
    // A change to any key re-evaluates the subscription prompt with the new values.
    androidx.compose.runtime.LaunchedEffect(
        subscriptionAnnouncementState.value,
        currentScreenOf(currentScreen),
        isAppLocked,
        storeRuntime.hasPremiumAccess,
        SubscriptionStatusCache.initialRestoreCompleted,
        drawerState.currentValue,
        getWidgetRequest(pendingWidgetRequest),
        getReminderRequest(pendingReminderRequest),
    ) {
        // Eligibility is marked before the stored announcement is read, using the current
        // wall-clock time.
        SubscriptionAnnouncementPrefs.markEligibleIfNeeded(context, System.currentTimeMillis())
        val announcement = subscriptionAnnouncementState.value
        // The prompt is visible only when all of these hold: an announcement exists and is due
        // now, the route is main, the app is unlocked, the drawer is closed, there is no premium
        // access, the initial subscription restore is done, and no widget or reminder request is
        // waiting. If any one fails at a restart, the prompt is hidden.
        subscriptionPromptVisible.value = announcement != null &&
            shouldShowSubscriptionAnnouncement(announcement, System.currentTimeMillis()) &&
            currentScreenOf(currentScreen) == "main" && !isAppLocked && drawerState.isClosed &&
            !storeRuntime.hasPremiumAccess && SubscriptionStatusCache.initialRestoreCompleted &&
            getWidgetRequest(pendingWidgetRequest) == null && getReminderRequest(pendingReminderRequest) == null
    }
    // Restarts on tour version, screen or lock state.
    androidx.compose.runtime.LaunchedEffect(onboarding.tourVersion, currentScreenOf(currentScreen), isAppLocked) {
        // The pending and presented flags and the presentation sequence given here are the values
        // MainScreen reads as showWelcome, tourRunning and tourPresentationSequence.
        calendarAppTourPending(onboarding, isAppLocked, currentScreen, isTourPresented, manualTourRequestSequence, isTourPending, tourPresentationSequence)
    }
    // Tapping the version on about changes both keys at once, because that callback sets main and
    // bumps the sequence in one go.
    androidx.compose.runtime.LaunchedEffect(manualTourRequestSequenceOf(manualTourRequestSequence), currentScreenOf(currentScreen)) {
        calendarAppManualTour(manualTourRequestSequence, handledManualTourRequestSequence, currentScreen, isTourPending, isTourPresented, tourPresentationSequence)
    }
    // Compose dispatches back to the most recently composed enabled handler, so of the three
    // handlers here the later two take precedence over this empty one.
    androidx.activity.compose.BackHandler(enabled = isAppLocked) {}
    // While the drawer is open, back only closes it; the route is left unchanged.
    androidx.activity.compose.BackHandler(enabled = drawerState.isOpen) { scope.closeDrawer(drawerState) }
    // Enabled only while the drawer is closed, so this and the drawer handler are never enabled
    // together. Back on a non-main screen goes to the screen that opened it.
    androidx.activity.compose.BackHandler(enabled = !drawerState.isOpen && currentScreenOf(currentScreen) != "main") {
        // The schedule view and edit holders are cleared here, because onBackNavigate clears only
        // the backup file, export and editing holders.
        when (currentScreenOf(currentScreen)) {
            "schedule_edit" -> editScheduleIndex.setEditScheduleIndex(null)
            "schedule_view" -> {
                viewScheduleIndex.setViewScheduleIndex(null)
                scheduleTab.setScheduleTab(null)
            }
        }
        // The parent route is chosen from the route as it stands when back is pressed.
        onBackNavigate(currentScreen, pendingBackupFile, restoreSourceScreen, exportingCalendar, editingCalendar, calendarEditSourceScreen)
    }
    // trackScreen runs again on every route change with the current route and the bottom-bar
    // dragging flag.
    androidx.compose.runtime.LaunchedEffect(currentScreenOf(currentScreen)) { trackScreen(currentScreen, isBottomBarDragging) }
    // Keyed on Unit, so it runs once each time this part is composed past the onboarding and
    // permission gates, not on every route change.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        onRefreshSystemCalendarBirthdays()
        syncRemindersAndBackups(context)
    }
    // The refresh key holder is handed to collectAppliedChanges, the same holder that
    // incrementRefresh bumps after a restore.
    androidx.compose.runtime.LaunchedEffect(Unit) { collectAppliedChanges(dataRestoreRefreshKey) }
    // Collection restarts only if the session instance changes, and that instance is remembered
    // per Context.
    androidx.compose.runtime.LaunchedEffect(yandexSession) { yandexSession.revisions.collect(CalendarAppYandexRefresher(yandexSession)) }
    // The editing guard, the foreground hook and the security reset are all DisposableEffects, so
    // they are torn down when this content leaves the composition.
    RegisterEditingGuard(context, currentScreen)
    LifecycleForegroundEffect(context)
    SecurityLifecycleEffect(securitySessionState, securitySettingsState)
    // Restarts when any of the four lock-related fields changes, but not when other security
    // settings change.
    androidx.compose.runtime.LaunchedEffect(
        securitySettingsState.readSecuritySettings().scope,
        securitySettingsState.readSecuritySettings().protectedCalendarIds,
        securitySettingsState.readSecuritySettings().lockType,
        securitySettingsState.readSecuritySettings().pinHash,
    ) { resetSecuritySessionIfUnconfigured(securitySessionState, securitySettingsState) }
    // Keyed on requestId, so recomposing with the same request does nothing, while a new id is
    // applied even if the rest of the request is equal. A null request yields a null key.
    androidx.compose.runtime.LaunchedEffect(widgetOpenRequest?.requestId) { applyWidgetOpenRequest(widgetOpenRequest, currentScreen, pendingWidgetRequest, year) }
    // Reminder requests follow the same requestId rule and receive the year and route holders, so
    // they can change the shown year and screen.
    androidx.compose.runtime.LaunchedEffect(reminderOpenRequest?.requestId) { applyReminderOpenRequest(reminderOpenRequest, year, currentScreen, pendingReminderRequest) }
    // The pin notice is also keyed on its requestId; the callback lets the caller mark the notice
    // as shown.
    androidx.compose.runtime.LaunchedEffect(widgetPinSuccessNotice?.requestId) { applyWidgetPinSuccessNotice(widgetPinSuccessNotice, onWidgetPinSuccessNoticeShown, currentScreen, widgetPinNoticeState) }
    // This surface uses the Material colour scheme background, unlike the blank onboarding
    // surfaces above, which use the app chrome colour.
    androidx.compose.material3.Surface(Modifier.fillMaxSize(), color = androidx.compose.material3.MaterialTheme.colorScheme.background) {
        // Arguments are positional and must match the parameter order of CalendarAppContent, which
        // has many parameters of the same types.
        CalendarAppContent(
            isAppLocked,
            drawerState,
            securitySessionState,
            scope,
            context,
            appColors,
            currentScreen,
            notesCalendarId,
            statsCalendarId,
            whatsNewDotState,
            schedulesState,
            yandexSession,
            onReminderOpenRequestHandled,
            year,
            dataRestoreRefreshKey,
            pendingWidgetRequest,
            pendingReminderRequest,
            securitySettingsState,
            isBottomBarDragging,
            scheduleTab,
            editScheduleIndex,
            viewScheduleIndex,
            editingCalendar,
            calendarEditSourceScreen,
            exportingCalendar,
            pendingBackupFile,
            tourPresentationSequence,
            restoreSourceScreen,
            widgetPinNoticeState,
            isTourPending,
            isTourPresented,
            manualTourRequestSequence,
            subscriptionPromptVisible,
        )
    }
}

/**
 * A suspend wrapper, so consentGiven can call recordAppConsent inside its coroutine.
 */
private suspend fun saveConsentCoroutine(context: android.content.Context, consent: AppDataUsageConsent) {
    recordAppConsent(context, consent)
}

/**
 * Consent is stored first and then applied to analytics in the same coroutine. If the write
 * throws, the analytics call is skipped.
 */
private fun consentGiven(
    scope: kotlinx.coroutines.CoroutineScope,
    context: android.content.Context,
    consent: AppDataUsageConsent,
) {

    scope.launch {
        saveConsentCoroutine(context, consent)
        // The application context of an Android app is its Application instance, which the
        // analytics call requires.
        com.example.calendarapp.analytics.Analytics.applyConsent(context.applicationContext as android.app.Application, consent)
    }
}

/**
 * Both tour flags are cleared at once, so MainScreen stops showing the tour in the same frame.
 * Completion is then stored in the background using the application context.
 */
private fun finishTour(
    scope: kotlinx.coroutines.CoroutineScope,
    isTourPending: MutableState<Boolean>,
    isTourPresented: MutableState<Boolean>,
    context: android.content.Context,
) {

    setTourPending(isTourPending, false)
    setTourPresented(isTourPresented, false)
    scope.launch {
        OnboardingPrefs.markTourCompleted(context.applicationContext)
    }
}

private fun toggleDrawer(scope: kotlinx.coroutines.CoroutineScope, drawerState: DrawerState) {

    scope.launch {
        runDrawerToggle(drawerState)
    }
}

private suspend fun runDrawerToggle(drawerState: DrawerState) {
    if (drawerState.isOpen) drawerState.close() else drawerState.open()
}

/**
 * Maps each route to its parent for system back. Routes not listed, such as notes, stats,
 * settings, reminders and the other top-level screens, go to main. calendar_create always returns
 * to calendars, whichever screen opened it.
 */
private fun onBackNavigate(
    screen: MutableState<String>,
    pendingBackupFile: MutableState<File?>,
    restoreSourceScreen: MutableState<String>,
    exportingCalendar: MutableState<BaseCalendar?>,
    editingCalendar: MutableState<BaseCalendar?>,
    calendarEditSourceScreen: MutableState<String>,
) {

    when (currentScreenOf(screen)) {
        "local_saves" -> screen.setNavigationTarget("settings")
        "cloud_sync" -> screen.setNavigationTarget("settings")
        "auto_backups" -> screen.setNavigationTarget("local_saves")
        "backup_create" -> screen.setNavigationTarget("local_saves")
        "cloud_backups" -> screen.setNavigationTarget("local_saves")
        "backup_restore" -> {
            // The pending backup file is deleted from disk before its holder is cleared, as the
            // on-screen back of backup_restore does.
            getRestoreFile(pendingBackupFile)?.delete()
            pendingBackupFile.setPendingFile(null)
            screen.setNavigationTarget(getRestoreReturnScreen(restoreSourceScreen))
        }
        "calendar_create" -> screen.setNavigationTarget("calendars")
        "schedule_create", "schedule_edit", "schedule_view" -> screen.setNavigationTarget("schedules")
        "calendar_edit" -> {
            // The edited calendar is cleared, then the route goes back to wherever editing began:
            // main or calendars.
            editingCalendar.setEditingCalendar(null)
            screen.setNavigationTarget(getEditReturnScreen(calendarEditSourceScreen))
        }
        "cloud_history" -> screen.setNavigationTarget("cloud_sync")
        "sync_review" -> screen.setNavigationTarget("cloud_sync")
        "calendar_export" -> {
            // The export holder is cleared before the route returns to main.
            exportingCalendar.setExportingCalendar(null)
            screen.setNavigationTarget("main")
        }
        else -> screen.setNavigationTarget("main")
    }
}

/**
 * Registers a guard named "screen" with the sync manager: it is true on routes outside the set and
 * false inside it.
 */
@Composable
private fun RegisterEditingGuard(context: android.content.Context, screen: MutableState<String>) {
    // The guard is on for every screen outside this set.
    val editingScreens =
        setOf("main", "cloud_sync", "local_saves", "auto_backups", "sync_review", "cloud_history")
    // Keyed on the route, so each route change first disposes the old effect, which writes false,
    // and then writes the new value. For example, going from main to notes writes false and then
    // true.
    DisposableEffect(context, currentScreenOf(screen)) {
        CloudSyncManager.setEditingGuard(
            context,
            "screen",
            currentScreenOf(screen) !in editingScreens,
        )
        // When this content leaves the composition, the guard is always turned off.
        onDispose { CloudSyncManager.setEditingGuard(context, "screen", false) }
    }
}

@Composable
private fun LifecycleForegroundEffect(context: android.content.Context) {
    // The lifecycle owner is read here rather than taken from the lifecycleOwner parameter of
    // calendarAppContent.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(context, lifecycleOwner) {
        // Both ON_START and ON_STOP request a rolling backup and tell the sync manager whether the
        // app is now in the foreground: true on start, false on stop. All other events are
        // ignored.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START || event == Lifecycle.Event.ON_STOP) {
                RollingBackupManager.request(context)
                CloudSyncManager.onForeground(context, event == Lifecycle.Event.ON_START)
            }
        }
        // An observer added while the owner is already started receives ON_START at once, so the
        // first composition also triggers a backup request and onForeground(true).
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose keeps the lifecycle from holding a Context that is no
        // longer composed.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
}

/**
 * Locks the app again after it leaves the screen, by resetting the UI unlock session on stop.
 */
@Composable
private fun SecurityLifecycleEffect(
    securityUiSessionState: SecurityUiSessionState,
    securitySettingsState: androidx.compose.runtime.State<SecuritySettings>,
) {
    // The security settings are read through the State inside the observer, so the value checked
    // is the one current at stop time, not at registration.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(securityUiSessionState, lifecycleOwner, securitySettingsState) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP && securitySettingsState.readSecuritySettings().isConfigured) {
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

// Root content of the app: the modal navigation drawer with its sheet, the animated
// screen switch, the app unlock dialog and the subscription prompt.
@Composable
private fun CalendarAppContent(
    isLocked: Boolean,
    drawerState: DrawerState,
    securityState: SecurityUiSessionState,
    scope: CoroutineScope,
    context: Context,
    colors: AppChromeColors,
    screenState: MutableState<String>,
    notesCalendarIdState: MutableState<String>,
    statsCalendarIdState: MutableState<String>,
    whatsNewDotState: State<Boolean>,
    schedulesState: State<List<UserScheduleDraft>>,
    session: YandexAuthSession,
    onReminderOpenRequestHandled: () -> Unit,
    yearState: MutableState<Int>,
    dataRestoreRefreshKeyState: MutableState<Int>,
    pendingWidgetRequestState: MutableState<WidgetOpenRequest?>,
    pendingReminderRequestState: MutableState<ReminderOpenRequest?>,
    securitySettingsState: State<SecuritySettings>,
    isBottomBarDraggingState: MutableState<Boolean>,
    scheduleTabState: MutableState<Int?>,
    editScheduleIndexState: MutableState<Int?>,
    viewScheduleIndexState: MutableState<Int?>,
    editingCalendarState: MutableState<BaseCalendar?>,
    calendarEditSourceScreenState: MutableState<String>,
    exportingCalendarState: MutableState<BaseCalendar?>,
    pendingBackupFileState: MutableState<File?>,
    tourPresentationSequenceState: MutableIntState,
    restoreSourceScreenState: MutableState<String>,
    widgetPinNoticeState: MutableState<WidgetPinSuccessNotice?>,
    isTourPendingState: MutableState<Boolean>,
    isTourPresentedState: MutableState<Boolean>,
    manualTourRequestSequenceState: MutableIntState,
    subscriptionPromptState: MutableState<Boolean>,
) {
    // TopStart alignment lets the unlock dialog and the prompt be layered over the drawer in the
    // order they are composed.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Gestures are on only while the drawer is open, so a swipe can close it but not open it;
        // opening is done by MainScreen's onOpenDrawer. The blur modifier is applied while the app
        // is locked.
        ModalNavigationDrawer(
            modifier = Modifier.securityUnlockBlur(isLocked),
            drawerState = drawerState,
            gesturesEnabled = drawerState.isOpen,
            drawerContent = {
                ModalDrawerSheet(
                    // The drawer sheet takes two thirds of the screen width.
                    modifier = Modifier.width(LocalConfiguration.current.screenWidthDp.dp * 2 / 3),
                    drawerContainerColor = colors.drawerContainer,
                ) {
                    // Every section entry gets the same scope, drawer state and screen state.
                    // Notes and stats also receive their calendar-id state holders, and the
                    // what's-new dot is read from state so the drawer recomposes when it changes.
                    DrawerContent(
                        onProfileClick = {},
                        onEmailClick = {
                            context.startActivity(buildDeveloperSupportEmailIntent())
                        },
                        onAboutClick = { drawerAbout(scope, drawerState, screenState) },
                        onSettingsClick = { drawerSettings(scope, drawerState, screenState) },
                        onCalendarsClick = { drawerCalendars(scope, drawerState, screenState) },
                        onEventsClick = { drawerEvents(scope, drawerState, screenState) },
                        onRemindersClick = { drawerReminders(scope, drawerState, screenState) },
                        onSchedulesClick = { drawerSchedules(scope, drawerState, screenState) },
                        onNotesClick = { drawerNotes(scope, drawerState, notesCalendarIdState, screenState) },
                        onCookingClick = { drawerCooking(scope, drawerState, screenState) },
                        onStatsClick = { drawerStats(scope, drawerState, statsCalendarIdState, screenState) },
                        onSubscriptionClick = { drawerSubscription(scope, drawerState, screenState) },
                        onWhatsNewClick = { drawerWhatsNew(scope, drawerState, screenState) },
                        showWhatsNewDot = whatsNewDotState.value,
                    )
                }
            },
        ) {
            // The transition is keyed on the route. A 220 ms slide and fade brings the new screen
            // in while a 160 ms one takes the old out. For example, main at 0 to notes at 1 is
            // forward: notes enters from +fullWidth and main leaves toward -fullWidth. Going back
            // reverses both directions, and equal depths such as notes to stats count as forward.
            AnimatedContent(
                targetState = screenState.value,
                transitionSpec = {
                    // Slide forward when the target screen comes later in the screen order.
                    val forward = screenIndex(initialState) <= screenIndex(targetState)
                    val direction = if (forward) 1 else -1
                    (
                        slideInHorizontally(
                            animationSpec = tween(durationMillis = 220),
                            initialOffsetX = { fullWidth -> fullWidth * direction },
                        ) + fadeIn(animationSpec = tween(durationMillis = 220))
                        ) togetherWith (
                        slideOutHorizontally(
                            animationSpec = tween(durationMillis = 160),
                            targetOffsetX = { fullWidth -> -fullWidth * direction },
                        ) + fadeOut(animationSpec = tween(durationMillis = 160))
                        ) using SizeTransform(clip = false)
                },
                label = "screen_transition",
            ) { targetScreen ->
                ScreenContent(
                    context = context,
                    yearState = yearState,
                    dataRestoreRefreshKeyState = dataRestoreRefreshKeyState,
                    widgetRequestState = pendingWidgetRequestState,
                    reminderRequestState = pendingReminderRequestState,
                    securitySettingsState = securitySettingsState,
                    screenState = screenState,
                    isBottomBarDraggingState = isBottomBarDraggingState,
                    notesCalendarIdState = notesCalendarIdState,
                    statsCalendarIdState = statsCalendarIdState,
                    schedulesState = schedulesState,
                    scheduleTabState = scheduleTabState,
                    editScheduleIndexState = editScheduleIndexState,
                    viewScheduleIndexState = viewScheduleIndexState,
                    editCalendarState = editingCalendarState,
                    editReturnState = calendarEditSourceScreenState,
                    exportCalendarState = exportingCalendarState,
                    restoreFileState = pendingBackupFileState,
                    restoreReturnState = restoreSourceScreenState,
                    pinNoticeState = widgetPinNoticeState,
                    isTourPendingState = isTourPendingState,
                    isTourPresentedState = isTourPresentedState,
                    tourPresentationSequenceState = tourPresentationSequenceState,
                    manualTourRequestSequenceState = manualTourRequestSequenceState,
                    drawerState = drawerState,
                    scope = scope,
                    session = session,
                    uiSessionState = securityState,
                    onReminderOpenRequestHandled = onReminderOpenRequestHandled,
                    screen = targetScreen,
                )
            }
        }
        // Drawn after the drawer, so it sits over the blurred content. unlockApp on the shared
        // session is the success callback, and the dismiss callback does nothing.
        if (isLocked) {
            SecurityUnlockDialog(
                securitySettingsState.value,
                SecurityUnlockTarget.App,
                false,
                securityState::unlockApp,
                {},
            )
        }
        // Visibility is the flag computed by the subscription LaunchedEffect in
        // calendarAppContent. Confirm and dismiss both hide it at once and launch their own
        // announcement action; only confirm also opens subscription.
        AppConfirmationDialog(
            visible = subscriptionPromptState.value,
            title = "Теперь доступна подписка",
            text = "В версии из Google Play появилась подписка через RuStore Pay. Она отключает рекламу и открывает полные версии виджетов. Покупка выполняется только после вашего подтверждения в RuStore/VK ID.",
            confirmText = "Посмотреть",
            dismissText = "Понятно",
            onConfirm = {
                scope.openSubscriptionPrompt(subscriptionPromptState, context, screenState)
            },
            onDismiss = {
                scope.dismissSubscriptionPrompt(subscriptionPromptState, context)
            },
        )
    }
}

/**
 * Each drawer entry launches the close animation without awaiting it, so the route changes while
 * the drawer is still closing.
 */
private fun drawerAbout(
    scope: CoroutineScope,
    drawerState: DrawerState,
    route: MutableState<String>,
) {
    scope.launch {
        drawerState.close()
    }
    // Writing the route starts the AnimatedContent transition at the same time as the drawer
    // close.
    route.setNavigationTarget("about")
}

private fun drawerSettings(
    scope: CoroutineScope,
    drawerState: DrawerState,
    route: MutableState<String>,
) {
    scope.launch {
        drawerState.close()
    }
    // Settings follow the same close-then-route pattern as the other drawer entries.
    route.setNavigationTarget("settings")
}

private fun drawerCalendars(
    scope: CoroutineScope,
    drawerState: DrawerState,
    route: MutableState<String>,
) {
    scope.launch {
        drawerState.close()
    }
    // Calendars opened from the drawer become the return route only once an edit is started from
    // that list.
    route.setNavigationTarget("calendars")
}

private fun drawerEvents(
    scope: CoroutineScope,
    drawerState: DrawerState,
    route: MutableState<String>,
) {
    scope.launch {
        drawerState.close()
    }
    // Events has no companion holder, so only the route is written.
    route.setNavigationTarget("events")
}

private fun drawerReminders(
    scope: CoroutineScope,
    drawerState: DrawerState,
    route: MutableState<String>,
) {
    scope.launch {
        drawerState.close()
    }
    // Reminders read the shared unlock session when they open, so an earlier unlock carries over.
    route.setNavigationTarget("reminders")
}

private fun drawerSchedules(
    scope: CoroutineScope,
    drawerState: DrawerState,
    route: MutableState<String>,
) {
    scope.launch {
        drawerState.close()
    }
    // The schedules list opens with whatever the schedules flow currently holds.
    route.setNavigationTarget("schedules")
}

private fun drawerNotes(
    scope: CoroutineScope,
    drawerState: DrawerState,
    notesCalendarId: MutableState<String>,
    route: MutableState<String>,
) {
    scope.launch {
        drawerState.close()
    }
    // The calendar id is set to "base" before the route changes, whatever calendar was chosen on an
    // earlier visit.
    notesCalendarId.setCalendarId("base")
    route.setNavigationTarget("notes")
}

private fun drawerCooking(
    scope: CoroutineScope,
    drawerState: DrawerState,
    route: MutableState<String>,
) {
    scope.launch {
        drawerState.close()
    }
    // Cooking has no companion holder either.
    route.setNavigationTarget("cooking")
}

private fun drawerStats(
    scope: CoroutineScope,
    drawerState: DrawerState,
    statsCalendarId: MutableState<String>,
    route: MutableState<String>,
) {
    scope.launch {
        drawerState.close()
    }
    // As with notes, the stats calendar id is set to "base" before the route switches.
    statsCalendarId.setCalendarId("base")
    route.setNavigationTarget("stats")
}

private fun drawerSubscription(
    scope: CoroutineScope,
    drawerState: DrawerState,
    route: MutableState<String>,
) {
    scope.launch {
        drawerState.close()
    }
    // The same route is also reached from the subscription prompt and from settings.
    route.setNavigationTarget("subscription")
}

private fun drawerWhatsNew(
    scope: CoroutineScope,
    drawerState: DrawerState,
    route: MutableState<String>,
) {
    scope.launch {
        drawerState.close()
    }
    // What's new returns to main on back; the dot shown in the drawer comes from its own stored
    // flow.
    route.setNavigationTarget("whats_new")
}

// Click handlers that update state and start coroutines, plus small readers and setters
// for composition state.
private fun dismissReminderThen(
    onConfirmed: () -> Unit,
    reminderRequest: MutableState<ReminderOpenRequest?>,
) {
    // The holder is cleared before the outer callback runs, so the request is already gone from
    // this UI when the caller is told it was handled.
    reminderRequest.setReminderOpenRequest(null)
    onConfirmed()
}

/**
 * Fire-and-forget: the close animation runs in a new coroutine, and the caller returns at once.
 */
private fun CoroutineScope.closeDrawer(
    drawerState: DrawerState,
) {
    launch { drawerState.close() }
}

/**
 * Like closeDrawer, this is launched and not awaited; the MainScreen button calls it.
 */
private fun CoroutineScope.openDrawer(
    drawerState: DrawerState,
) {
    launch { drawerState.open() }
}

/**
 * The index is resolved against the list at call time. An out-of-range index or a draft with a
 * null id launches nothing. The deletion itself is by id, so a list reordered before it runs still
 * removes the right draft.
 */
private fun CoroutineScope.deleteScheduleFromList(
    schedules: State<List<UserScheduleDraft>>,
    context: Context,
    index: Int,
) {
    schedules.readScheduleDrafts().getOrNull(index)?.let { schedule ->
        schedule.id?.let { launch { deleteScheduleAction1(context, it) } }
    }
}

/**
 * The holders are cleared and the route goes back to schedules right away, whether or not a
 * deletion was launched.
 */
private fun CoroutineScope.deleteViewedSchedule(
    viewScheduleIndex: MutableState<Int?>,
    schedules: State<List<UserScheduleDraft>>,
    context: Context,
    scheduleTab: MutableState<Int?>,
    navigationTarget: MutableState<String>,
) {
    val viewIndex = viewScheduleIndex.value
    if (viewIndex != null) {
        schedules.readScheduleDrafts().getOrNull(viewIndex)?.let { schedule ->
            schedule.id?.let { launch { deleteScheduleAction2(context, it) } }
        }
    }
    viewScheduleIndex.setViewScheduleIndex(null)
    scheduleTab.setScheduleTab(null)
    navigationTarget.setNavigationTarget("schedules")
}

/**
 * The route changes at once while the add runs in the background. The current list is handed to
 * addScheduleAction along with the new draft.
 */
private fun CoroutineScope.saveScheduleDraft(
    context: Context,
    schedules: State<List<UserScheduleDraft>>,
    navigationTarget: MutableState<String>,
    schedule: UserScheduleDraft,
) {
    launch { addScheduleAction(context, schedule, schedules) }
    navigationTarget.setNavigationTarget("schedules")
}

/**
 * Replaces the whole list with a copy in which only the chosen position changes; for example,
 * index 1 of [A, B, C] gives [A, edited, C]. A null or out-of-range index saves nothing, but the
 * editor is still closed.
 */
private fun CoroutineScope.updateScheduleAtIndex(
    selectedIndex: MutableState<Int?>,
    schedules: State<List<UserScheduleDraft>>,
    context: Context,
    navigationTarget: MutableState<String>,
    schedule: UserScheduleDraft,
) {
    val index = selectedIndex.value
    if (index != null && index in schedules.readScheduleDrafts().indices) {
        val updated = schedules.readScheduleDrafts().toMutableList()
        updated[index] = schedule
        launch { replaceSchedulesAction(context, updated) }
    }
    selectedIndex.setEditScheduleIndex(null)
    navigationTarget.setNavigationTarget("schedules")
}

/**
 * The key is bumped on the caller's thread before the reminder sync is launched; for example, 0
 * becomes 1 after the first restore.
 */
private fun CoroutineScope.incrementRefresh(
    refreshVersion: MutableState<Int>,
    context: Context,
) {
    refreshVersion.value = refreshVersion.value + 1
    launch { syncRemindersAction(context) }
}

private fun CoroutineScope.openSubscriptionPrompt(
    subscriptionPromptVisible: MutableState<Boolean>,
    context: Context,
    navigationTarget: MutableState<String>,
) {
    // The prompt is hidden first so it cannot be tapped twice while dismissSubscriptionAnnouncementAction1 is still
    // running.
    subscriptionPromptVisible.value = false
    // The announcement action runs in the background; the route switches to subscription without
    // waiting for it.
    launch { dismissSubscriptionAnnouncementAction1(context) }
    navigationTarget.setNavigationTarget("subscription")
}

private fun CoroutineScope.dismissSubscriptionPrompt(
    subscriptionPromptVisible: MutableState<Boolean>,
    context: Context,
) {
    subscriptionPromptVisible.value = false
    // The prompt is hidden at once; dismissSubscriptionAnnouncementAction2 is not awaited.
    launch { dismissSubscriptionAnnouncementAction2(context) }
}

private fun State<CloudSyncStatus>.readCloudSyncStatus(): CloudSyncStatus = value

/**
 * Every route change in this file goes through this setter. Writing the route that is already
 * current triggers no transition, because a MutableState made by mutableStateOf ignores equal
 * values.
 */
internal fun MutableState<String>.setNavigationTarget(value: String) {
    this.value = value
}

private fun MutableState<BaseCalendar?>.setEditingCalendar(value: BaseCalendar?) {
    this.value = value
}

private fun MutableState<BaseCalendar?>.setExportingCalendar(value: BaseCalendar?) {
    this.value = value
}

/**
 * Shared by the notes and stats holders; both accept any string id, including "base".
 */
private fun MutableState<String>.setCalendarId(value: String) {
    this.value = value
}

/**
 * Edit and view indexes use separate holders, so moving from view to edit sets one and clears the
 * other.
 */
private fun MutableState<Int?>.setEditScheduleIndex(value: Int?) {
    this.value = value
}

private fun MutableState<Int?>.setViewScheduleIndex(value: Int?) {
    this.value = value
}

private fun MutableState<Int?>.setScheduleTab(value: Int?) {
    this.value = value
}

private fun MutableState<String?>.setPendingText(value: String?) {
    this.value = value
}

/**
 * Only stores the reference; the file on disk is deleted by the callers before they replace or
 * clear it.
 */
private fun MutableState<File?>.setPendingFile(value: File?) {
    this.value = value
}

internal fun MutableState<WidgetOpenRequest?>.setWidgetOpenRequest(value: WidgetOpenRequest?) {
    this.value = value
}

internal fun MutableState<ReminderOpenRequest?>.setReminderOpenRequest(value: ReminderOpenRequest?) {
    this.value = value
}

internal fun MutableState<WidgetPinSuccessNotice?>.setWidgetPinNotice(value: WidgetPinSuccessNotice?) {
    this.value = value
}

internal fun MutableIntState.setDisplayedPage(value: Int) {
    this.intValue = value
}

private fun MutableIntState.setManualTourRequestSequence(value: Int) {
    this.intValue = value
}

internal fun MutableIntState.setRefreshVersion(value: Int) {
    this.intValue = value
}

private fun MutableState<String>.setCalendarEditSourceScreen(value: String) {
    this.value = value
}

private fun MutableState<String>.setRestoreSourceScreen(value: String) {
    this.value = value
}

/**
 * These readers just return .value. Called during composition, they subscribe the caller to that
 * state.
 */
private fun State<AppThemeMode>.readThemeMode(): AppThemeMode = value

private fun State<AppFontOption>.readFontOption(): AppFontOption = value

private fun State<AppUiScaleOption>.readUiScaleOption(): AppUiScaleOption = value

private fun State<Float>.readFloat(): Float = value

private fun State<CalendarBackgroundSettings>.readBackgroundSettings(): CalendarBackgroundSettings = value

private fun State<HeaderStyleSettings>.readHeaderStyle(): HeaderStyleSettings = value

/**
 * Internal so other files in the module read the security settings the same way.
 */
internal fun State<SecuritySettings>.readSecuritySettings(): SecuritySettings = value

private fun State<Boolean>.readBoolean(): Boolean = value

/**
 * The list returned here is the one every stored schedule index refers to.
 */
internal fun State<List<UserScheduleDraft>>.readScheduleDrafts(): List<UserScheduleDraft> = value

private fun State<OnboardingState>.readOnboardingState(): OnboardingState = value

internal fun State<SubscriptionAnnouncementState>.readSubscriptionAnnouncementState(): SubscriptionAnnouncementState =
    value
