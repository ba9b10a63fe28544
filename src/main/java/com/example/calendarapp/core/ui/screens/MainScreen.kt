/*
 * Hosts the calendar home screen: it keeps the calendar list, the active calendar id and the
 * open-overlay states, and works out the shown calendar from them on each composition. Settings
 * and calendar data arrive as flows collected into state. Widget and reminder open requests are
 * consumed once by effects keyed on their request ids, then reported back as handled. Taps in the
 * grid set noteDate or selectedDate, and a non-null value in one of these states, or in the
 * reminder request, makes the matching overlay appear in the outer Box above the column. The
 * security, help and tour layers come last, so they are drawn above everything else.
 */
package com.example.calendarapp.core.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.calendarapp.core.data.AppSettingsPrefs
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.data.SecuritySettings
import com.example.calendarapp.core.events.HolidayResolver
import com.example.calendarapp.core.events.HolidaySettingsRepository
import com.example.calendarapp.core.models_calendar.BaseCalendar
import com.example.calendarapp.core.notifications.ReminderOpenRequest
import com.example.calendarapp.core.ui.bars.CalendarBottomBar
import com.example.calendarapp.core.ui.bars.YearHeader
import com.example.calendarapp.core.ui.components.CalendarBackgroundLayer
import com.example.calendarapp.core.ui.grid.YearGrid
import com.example.calendarapp.core.ui.onboarding.AppTourOverlay
import com.example.calendarapp.core.ui.onboarding.CalendarHelpOverlay
import com.example.calendarapp.core.ui.overlays.DayActionOverlay
import com.example.calendarapp.core.ui.overlays.notes_overlay.NotesOverlay
import com.example.calendarapp.core.ui.reminders.ReminderOpenOverlay
import com.example.calendarapp.core.ui.security.SecurityUiSessionState
import com.example.calendarapp.core.ui.security.SecurityUnlockDialog
import com.example.calendarapp.core.ui.security.SecurityUnlockTarget
import com.example.calendarapp.core.ui.security.isCalendarProtected
import com.example.calendarapp.core.ui.theme.AppChromeTheme
import com.example.calendarapp.widget.WidgetOpenRequest
import com.example.calendarapp.widget.WidgetOpenTarget
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.launch

// The main calendar: the year header, the year grid of the active calendar and the calendar bar,
// with the note, day, reminder, help and tour overlays above them.
@Composable
fun MainScreen(
    year: Int,
    dataRestoreRefreshKey: Int,
    widgetRequest: WidgetOpenRequest?,
    reminderRequest: ReminderOpenRequest?,
    securitySettings: SecuritySettings,
    securityUiSession: SecurityUiSessionState,
    onWidgetRequestHandled: () -> Unit,
    onReminderRequestHandled: () -> Unit,
    onPreviousPage: () -> Unit,
    onNextPage: () -> Unit,
    onMenuClose: () -> Unit,
    onMenuCloudSync: () -> Unit,
    drawerOpen: Boolean,
    onOpenDrawer: () -> Unit,
    onBottomBarDragChange: (Boolean) -> Unit,
    onCreateCalendarClick: () -> Unit,
    onCalendarNotesClick: (String) -> Unit,
    onCalendarStatsClick: (String) -> Unit,
    onRemindersClick: () -> Unit,
    onSchedulesClick: () -> Unit,
    onScheduleOpen: (String, Int?) -> Unit,
    onTasksClick: () -> Unit,
    onEventsClick: () -> Unit,
    onCookingClick: () -> Unit,
    onSubscriptionClick: () -> Unit,
    onEditCalendarClick: (BaseCalendar) -> Unit,
    onExportCalendarClick: (BaseCalendar) -> Unit,
    showWelcome: Boolean,
    tourRunning: Boolean,
    tourPresentationSequence: Int,
    onTourFinish: () -> Unit,
) {
    // context and scope are shared by the flows, the reorder and the snooze actions below.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Plain remember, so the list is empty until loadCalendarsInto fills it, and until then no
    // grid or overlay is shown.
    val calendars = remember { mutableStateOf<List<BaseCalendar>>(emptyList()) }
    // dataRestoreRefreshKey rises after a restore or an applied sync, so the calendars are read
    // again.
    LaunchedEffect(dataRestoreRefreshKey) { loadCalendarsInto(context, calendars) }
    var activeCalendarId by rememberSaveable { mutableStateOf("base") }
    // Null until a widget or reminder request sets it, and nothing here clears it afterwards.
    var focusMonth by remember { mutableStateOf<YearMonth?>(null) }
    // selectedDate drives DayActionOverlay (long press or a DAY widget target); noteDate drives
    // NotesOverlay (tap).
    val selectedDate = remember { mutableStateOf<LocalDate?>(null) }
    val noteDate = remember { mutableStateOf<LocalDate?>(null) }
    // The reminder to show over the screen, kept here so the incoming request can be marked
    // handled at once.
    val reminderOverlayRequest = remember { mutableStateOf<ReminderOpenRequest?>(null) }
    val calendarData by remember { CalendarDataStorage.getCalendarDataFlow(context) }.collectAsState(CalendarDataStorage.CalendarDataMap())
    val holidaySettings by remember { HolidaySettingsRepository.settingsFlow(context) }.collectAsState(null)
    val googleBirthdays by remember { AppSettingsPrefs.googleCalendarBirthdaysEnabledFlow(context) }.collectAsState(false)
    val showWeekdays by remember { AppSettingsPrefs.weekdayHeaderEnabledFlow(context) }.collectAsState(false)
    val showBarIcons by remember { AppSettingsPrefs.bottomBarIconsEnabledFlow(context) }.collectAsState(true)
    val taskFabEnabled by remember { AppSettingsPrefs.taskFabEnabledFlow(context) }.collectAsState(false)

    // Disabled calendars never become active, even when activeCalendarId names one.
    val enabledCalendars = calendars.value.filter { it.enabled }
    // Worked case: enabled calendars [b, c] with activeCalendarId "a" gives b; with no enabled
    // calendars this is null and the grid and calendar overlays are skipped.
    val calendar = enabledCalendars.firstOrNull { it.id == activeCalendarId } ?: enabledCalendars.firstOrNull()

    // A widget tap selects its calendar and month (a DAY target also opens that day), then is handled.
    LaunchedEffect(widgetRequest?.requestId) {
        // A null request ends the effect; a new requestId reruns it even if the other fields
        // repeat.
        val request = widgetRequest ?: return@LaunchedEffect
        activeCalendarId = request.calendarId
        focusMonth = request.month
        // Only a DAY target sets selectedDate, which opens DayActionOverlay for that date.
        if (request.target == WidgetOpenTarget.DAY) selectedDate.value = request.selectedDate
        // Reported as handled after the state is set, so the caller can clear the request.
        onWidgetRequestHandled()
    }
    // A reminder notification selects its calendar and shows the reminder over the main screen.
    LaunchedEffect(reminderRequest?.requestId) {
        val request = reminderRequest ?: return@LaunchedEffect
        activeCalendarId = request.calendarId
        // The month of the reminder's date becomes the focus month, e.g. 2025-03-07 gives March
        // 2025.
        focusMonth = YearMonth.from(request.date)
        reminderOverlayRequest.value = request
        // The reminder overlay stays open after this, until snoozed or dismissed.
        onReminderRequestHandled()
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            // The menu button closes the drawer when it is open and opens it otherwise;
            // calendar-specific actions do nothing while no calendar is shown.
            YearHeader(
                year = year,
                showWeekdays = showWeekdays,
                onPrev = onPreviousPage,
                onNext = onNextPage,
                onMenuClick = if (drawerOpen) onMenuClose else onOpenDrawer,
                onCloudSyncLongClick = onMenuCloudSync,
                onNotesClick = { calendar?.let { onCalendarNotesClick(it.id) } },
                onRemindersClick = onRemindersClick,
                onSchedulesClick = onSchedulesClick,
                onStatsClick = { calendar?.let { onCalendarStatsClick(it.id) } },
                onEditClick = { calendar?.let(onEditCalendarClick) },
                onExportClick = { calendar?.let(onExportCalendarClick) },
            )
            // weight(1f) gives the grid area the height left between the header and the bottom
            // bar.
            Box(Modifier.weight(1f)) {
                // The calendar background chosen in settings sits behind the grid while it is on.
                val background = AppChromeTheme.calendarBackgroundSettings
                if (background.isEnabled) CalendarBackgroundLayer(background, Modifier.matchParentSize())
                if (calendar != null) {
                    // entry is null when calendarData has no record for this id, which yields
                    // empty notes.
                    val entry = calendarData.calendars[calendar.id]
                    // With holiday settings loaded, HolidayResolver combines them for the year;
                    // before that, only holidays stored with the calendar entry are used.
                    val holidays = holidaySettings?.let { HolidayResolver.combinedMapForYear(entry, it, year).keys }
                        ?: CalendarDataStorage.extractHolidaysForYear(entry, year).keys
                    // A tap opens notes and a long press opens day actions; swipes flip the page
                    // like the header arrows.
                    YearGrid(
                        year = year,
                        focusMonth = focusMonth,
                        calendar = calendar,
                        calendarData = calendarData,
                        notes = entry?.notes.orEmpty(),
                        birthdays = CalendarDataStorage.extractBirthdaysForYear(entry, year, googleBirthdays).keys,
                        holidays = holidays,
                        onDayClick = { noteDate.value = it },
                        onDayLongClick = { selectedDate.value = it },
                        onSwipeLeft = onNextPage,
                        onSwipeRight = onPreviousPage,
                    )
                }
                // The task button floats over the grid's bottom-right corner only while the
                // setting is on.
                if (taskFabEnabled) {
                    FloatingActionButton(onClick = onTasksClick, modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp)) {
                        Icon(Icons.Filled.Check, contentDescription = "Задачи")
                    }
                }
            }
            // The bar highlights the calendar actually shown, which after a fallback can differ
            // from activeCalendarId.
            CalendarBottomBar(
                enabledCalendars = enabledCalendars,
                activeCalendarId = calendar?.id ?: activeCalendarId,
                onSelectCalendar = { activeCalendarId = it },
                onAddCalendar = onCreateCalendarClick,
                showIcons = showBarIcons,
                onReorderCalendars = { ids -> scope.launch { reorderAndSaveCalendars(ids, context, calendars) } },
                onDragStateChanged = onBottomBarDragChange,
            )
        }

        // The Box draws later children above earlier ones, so the day actions overlay is drawn
        // over the notes overlay if both are open.
        val day = noteDate.value
        if (calendar != null && day != null) {
            NotesOverlay(selectedDate = day, calendar = calendar, onClose = { noteDate.value = null })
        }
        val date = selectedDate.value
        // Long press opens this for the shown calendar; onClose clears selectedDate.
        if (calendar != null && date != null) {
            DayActionOverlay(
                selectedDate = date,
                calendar = calendar,
                onOpenSubscription = onSubscriptionClick,
                onClose = { selectedDate.value = null },
            )
        }
        // remember(request) builds a new one-shot flow for each request, so the reminder is null
        // until getReminder returns and ReminderOpenOverlay must handle that.
        reminderOverlayRequest.value?.let { request ->
            val reminder by remember(request) {
                kotlinx.coroutines.flow.flow { emit(CalendarDataStorage.getReminder(context, request.calendarId, request.reminderId)) }
            }.collectAsState(null)
            // Snoozing runs in the screen scope and also receives the overlay request and
            // selectedDate states.
            ReminderOpenOverlay(
                reminder = reminder,
                onSnooze = { minutes -> scope.launch { snoozeReminderAndClose(context, request, minutes, reminderOverlayRequest, selectedDate) } },
                onDismiss = { reminderOverlayRequest.value = null },
            )
        }
        // A protected calendar stays covered until it is unlocked for this session; cancelling
        // goes back to the first calendar that is not protected.
        if (calendar != null && securitySettings.isCalendarProtected(calendar.id) && !securityUiSession.isCalendarUnlocked(calendar.id)) {
            // If every enabled calendar is protected, cancelling finds none to switch to, so the
            // active calendar stays and the dialog remains.
            SecurityUnlockDialog(
                securitySettings,
                SecurityUnlockTarget.Calendar(calendar.id, calendar.title),
                true,
                { securityUiSession.unlockCalendar(calendar.id) },
                { enabledCalendars.firstOrNull { !securitySettings.isCalendarProtected(it.id) }?.let { activeCalendarId = it.id } },
            )
        }
        // The welcome help shows the active calendar's cards; the tour runs over the whole screen.
        if (tourRunning) {
            // Keyed on the presentation count, so each new presentation starts the tour afresh.
            key(tourPresentationSequence) { AppTourOverlay(onDismiss = onTourFinish) }
        } else if (showWelcome && calendar != null) {
            // The help shows only while the tour is not running and a calendar exists; both end
            // through onTourFinish.
            CalendarHelpOverlay(calendar = calendar, onDismiss = onTourFinish, onboardingAddCalendarLabel = "Добавить календарь", onOnboardingAddCalendar = onCreateCalendarClick)
        }
    }
}
