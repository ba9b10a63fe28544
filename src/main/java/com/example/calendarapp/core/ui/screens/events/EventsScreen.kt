/*
 * Shows the user's birthdays and holidays for the calendar with id "base", with filters by event
 * type and by title. Stored events and the built-in holidays resolved for the current year are
 * merged into one list. EventsScreen keeps all screen state in remembered MutableState holders and
 * passes them down to the top bar, bottom bar, content and overlays, which change them directly or
 * through small get/set helpers. Settings come from the HolidaySettingsRepository flow, and each
 * change of the effective settings reruns reloadEvents; its new list then scrolls the view to near
 * today. The settings toggles only launch store writes, and the settings flow carries each change
 * back into a reload.
 */
package com.example.calendarapp.core.ui.screens.events

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.example.calendarapp.MainActivity
import com.example.calendarapp.ads.YandexBanner
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.data.SystemCalendarImporter
import com.example.calendarapp.core.events.HolidayCatalog
import com.example.calendarapp.core.events.HolidayCategory
import com.example.calendarapp.core.events.HolidayResolver
import com.example.calendarapp.core.events.HolidayRule
import com.example.calendarapp.core.events.HolidaySettings
import com.example.calendarapp.core.events.HolidaySettingsRepository
import com.example.calendarapp.core.events.HolidaySource
import com.example.calendarapp.core.model.CalendarEvent
import com.example.calendarapp.core.store.StoreFeatures
import com.example.calendarapp.core.ui.bars.AppTopBar
import com.example.calendarapp.core.ui.theme.AppChromeColors
import com.example.calendarapp.core.ui.theme.AppChromeTheme
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

/**
 * Screen root: it either shows the settings screen in place of the list or builds the filtered
 * list inside a Scaffold. Every piece of state is created here, so children share the same
 * holders.
 */
@Composable
fun EventsScreen(
    onBack: () -> Unit
) {
    val colors = AppChromeTheme.colors

    // Registered before the settings branch, so it is composed on both paths; system back leaves
    // the screen through onBack.
    BackHandler { onBack() }

    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered once, so the year used to resolve built-in holidays and the scroll target stay
    // fixed while the screen stays composed, even past midnight.
    val today = remember { LocalDate.now() }

    // The unfiltered, sorted event list; in this code only reloadEvents writes it, and baseRows
    // derives the visible rows from it.
    val events = remember { mutableStateOf(listOf<CalendarEvent>()) }
    val showEventDialog = remember { mutableStateOf(false) }
    val showSettings = remember { mutableStateOf(false) }
    val menuExpanded = remember { mutableStateOf(false) }
    val editingEvent = remember { mutableStateOf<CalendarEvent?>(null) }
    val pendingDeleteEvent = remember { mutableStateOf<CalendarEvent?>(null) }
    val pendingDisableHoliday = remember { mutableStateOf<CalendarEvent?>(null) }
    val viewEvent = remember { mutableStateOf<CalendarEvent?>(null) }
    // Until the flow first emits, the settings are HolidaySettings(true), so the first reload uses
    // that value; a second reload follows if the stored settings differ.
    val holidaySettings = HolidaySettingsRepository.settingsFlow(context)
        .collectAsState(initial = HolidaySettings(true))
    // Read once at first composition; afterwards it is refreshed by the effect below and written
    // by onGoogleBirthdaysToggled through its googleBirthdaysChecked parameter.
    val hasPermission = remember { mutableStateOf(hasReadCalendarPermission(context)) }
    // Without calendar permission the device calendars are switched off.
    val safeSettings =
        if (hasPermission.value) holidaySettings.value else holidaySettings.value.copy(googleBirthdaysEnabled = false)

    // Runs on every change of showSettings, both when settings open and when they close, so a
    // grant or revoke made while away is picked up and safeSettings is recomputed.
    LaunchedEffect(showSettings.value) {
        hasPermission.value = hasReadCalendarPermission(context)
    }

    // The early return skips every remember call below while settings are shown. Their state
    // leaves composition, so after settings close the type filter is null again, the search query
    // is empty, and the reload and scroll effects start over.
    if (showSettings.value) {
        EventsSettingsScreen(
            settings = safeSettings,
            onBack = { showSettings.value = false },
            onGoogleBirthdaysEnabledChange = { enabled ->
                // Permission is checked again before enabling (hasPermission follows the grant),
                // so safeSettings does not keep device calendars switched off after a grant.
                onGoogleBirthdaysToggled(scope, context, hasPermission, enabled)
            },
            onSourceEnabledChange = { source, enabled -> onHolidaySourceToggled(scope, context, source, enabled) },
            onCategoryEnabledChange = { source, category, enabled ->
                onHolidayCategoryToggled(scope, context, source, category, enabled)
            },
            onHolidayEnabledChange = { id, enabled -> onHolidayToggled(scope, context, id, enabled) }
        )
        return
    }

    // Null means no type filter, so every event type is listed.
    val selectedType = remember { mutableStateOf<EventType?>(null) }
    val searchQuery = rememberSaveable { mutableStateOf("") }
    val listState = rememberLazyListState()
    val imeVisible = imeVisibleCompat()

    // Recomputed only when the list, the type or the query changes. Type filtering runs first,
    // then the title search. Example: the query "  Ann " trims to "Ann", lowercases to "ann", and
    // keeps "Anna" and "Joanna".
    val baseRows = remember(events.value, selectedType.value, searchQuery.value) {
        val filteredByType = if (selectedType.value != null) {
            events.value.filter { it.type == selectedType.value }
        } else {
            events.value
        }
        val query = searchQuery.value.trim()
        // An empty or whitespace-only query keeps all type-filtered rows, which matches the search
        // field hiding its clear button for blank text.
        if (query.isBlank()) {
            filteredByType
        } else {
            // Both the needle and each title are lowercased with the default locale, so the match
            // ignores case under the same rules on both sides.
            val needle = query.lowercase(Locale.getDefault())
            filteredByType.filter { event ->
                event.title.lowercase(Locale.getDefault()).contains(needle)
            }
        }
    }

    // Keyed on the effective settings, so turning on device birthdays without permission does not
    // cause a reload until the permission follows. Passing the effect's scope makes the reload a
    // child job that is cancelled when the key changes again or the screen leaves.
    LaunchedEffect(safeSettings) {
        reloadEvents(this, context, safeSettings, today, events)
    }

    // Keyed on the list value, so a reload that produces an equal list does not scroll again. An
    // empty list leaves the position untouched.
    LaunchedEffect(events.value) {
        if (events.value.isEmpty()) return@LaunchedEffect
        // Indices are taken from the unfiltered list, which is sorted by month and day. If every
        // date has already passed this year, indexOfFirst gives -1 and index 0 is used.
        val targetIndex = events.value.indexOfFirst {
            !toThisYear(it, today).isBefore(today)
        }.takeIf { it != -1 } ?: 0
        // Scrolls to three rows before the first upcoming event so a few recent ones stay visible.
        // Example: target 5 scrolls to 2, and target 1 is clamped to 0.
        listState.scrollToItem((targetIndex - 3).coerceAtLeast(0))
    }

    // The top bar opens the menu, the bottom bar holds the banner, and the content gets the
    // Scaffold padding plus every state holder it reads or changes.
    Scaffold(
        topBar = {
            EventsTopBar(onBack, menuExpanded, colors, showSettings, editingEvent, showEventDialog)
        },
        bottomBar = {
            EventsBottomBar(imeVisible, colors, showEventDialog)
        },
        content = { paddingValues ->
            EventsContent(
                colors, events, searchQuery, baseRows, listState, today,
                selectedType, pendingDeleteEvent, viewEvent, editingEvent, showEventDialog,
                scope, context, pendingDisableHoliday, safeSettings, paddingValues
            )
        }
    )
}

/**
 * Plain accessor; reading .value here inside composition subscribes the caller to the list the
 * same way as a direct read.
 */
fun getEvents(eventsLive: MutableState<List<CalendarEvent>>): List<CalendarEvent> {
    return eventsLive.value
}

private fun getShowPermissionDialogAfterDenial(showPermissionDialogAfterDenial: MutableState<Boolean>): Boolean {
     return showPermissionDialogAfterDenial.value
}

fun setShowPermissionDialogAfterDenial(showPermissionDialogAfterDenial: MutableState<Boolean>, value: Boolean) {
     showPermissionDialogAfterDenial.value = value
}

private fun setShowPermissionDialog(showPermissionDialog: MutableState<Boolean>, value: Boolean) {
     showPermissionDialog.value = value
}

private fun getShowPermissionDialog(showPermissionDialog: MutableState<Boolean>): Boolean {
     return showPermissionDialog.value
}

private fun getMenuExpanded(menuExpanded: MutableState<Boolean>): Boolean {
     return menuExpanded.value
}

private fun setMenuExpanded(menuExpanded: MutableState<Boolean>, value: Boolean) {
     menuExpanded.value = value
}

fun getDeleteTarget(deleteTarget: MutableState<CalendarEvent?>): CalendarEvent? {
     return deleteTarget.value
}

private fun getEditTarget(editTarget: MutableState<CalendarEvent?>): CalendarEvent? {
     return editTarget.value
}

private fun getDetailsTarget(detailsTarget: MutableState<CalendarEvent?>): CalendarEvent? {
     return detailsTarget.value
}

private fun getExceptionTarget(exceptionTarget: MutableState<CalendarEvent?>): CalendarEvent? {
     return exceptionTarget.value
}

private fun getGoogleBirthdaysChecked(googleBirthdaysChecked: MutableState<Boolean>): Boolean {
     return googleBirthdaysChecked.value
}

/**
 * From the settings path, the holder passed in is EventsScreen's hasPermission, so this write
 * changes safeSettings on the next composition.
 */
private fun setGoogleBirthdaysChecked(
    googleBirthdaysChecked: MutableState<Boolean>,
     value: Boolean
) {
     googleBirthdaysChecked.value = value
}

// When enabling without calendar access, the permission is requested first.
private fun onGoogleBirthdaysToggled(
     scope: CoroutineScope,
    context: Context,
     googleBirthdaysChecked: MutableState<Boolean>,
     checked: Boolean
) {
    // Turning the switch off only stores the change; the permission state is not touched.
    if (!checked) {
        scope.launch { disableGoogleBirthdays(context) }
        return
    }
    // Only a MainActivity context can show the system permission request; any other context skips
    // it.
    val mainActivity = context as? MainActivity
    // Three outcomes: permission granted sets the state to true and imports; no permission and no
    // activity sets it to false and writes nothing; otherwise the activity is asked. The
    // permission is checked again for the value written, so both reads agree unless it changes in
    // between.
    if (hasReadCalendarPermission(context) || mainActivity == null) {
        setGoogleBirthdaysChecked(
            googleBirthdaysChecked,
            hasReadCalendarPermission(context)
        )
        if (getGoogleBirthdaysChecked(googleBirthdaysChecked)) {
            scope.launch { importGoogleBirthdays(context) }
        }
        return
    }
    // The result arrives later through the callback, after this function has returned.
    mainActivity.requestCalendarPermissionAndImportBirthdaysIfNeeded { isGranted ->
        onCalendarPermissionResult(
            scope,
            googleBirthdaysChecked,
            context,
            isGranted
        )
    }
}

private fun onCalendarPermissionResult(
     scope: CoroutineScope,
     googleBirthdaysChecked: MutableState<Boolean>,
    context: Context,
     isGranted: Boolean
) {
    // The local permission state and the stored flag both follow the grant result, so a denial
    // stores false. This path does not call importGoogleBirthdays.
    setGoogleBirthdaysChecked(googleBirthdaysChecked, isGranted)
    scope.launch { setGoogleBirthdaysEnabled(context, isGranted) }
}

private fun onHolidaySourceToggled(
     scope: CoroutineScope,
    context: Context,
     source: HolidaySource,
     value: Boolean
) {
    // No local state changes here; the screen updates when the settings flow emits the new
    // override and safeSettings changes.
    scope.launch { setSourceOverrides(context, source, value) }
}

private fun onHolidayCategoryToggled(
     scope: CoroutineScope, context: Context, source: HolidaySource, category: HolidayCategory, value: Boolean
) {
    // Same flow-driven update as the source toggle. Note that the store call takes the value
    // before source and category.
    scope.launch { setCategoryOverrides(context, value, source, category) }
}

private fun onHolidayToggled(
     scope: CoroutineScope, context: Context, id: String, value: Boolean
) {
    // Per-holiday override keyed by holiday id; as with the other toggles, the reload follows from
    // the settings flow.
    scope.launch { setSingleOverride(context, id, value) }
}

fun getSelectedEventType(selectedEventType: MutableState<EventType?>): EventType? {
     return selectedEventType.value
}

private fun getPeriodFilter(periodFilter: MutableState<String>): String {
     return periodFilter.value
}

// Turns on system-calendar birthdays and imports them into the "base" calendar.
private suspend fun importGoogleBirthdays(context: Context) {
    // Enabling runs only after the import returns, so if the import throws, the flag is never set
    // and the launched coroutine fails.
    SystemCalendarImporter.importBirthdays(context = context, calendarId = "base")
    enableGoogleBirthdays(context)
}

/**
 * Builds the full event list in a coroutine started in the given scope and publishes it through
 * setEvents. It returns at once, and the list arrives when the coroutine finishes.
 */
internal fun reloadEvents(
     scope: CoroutineScope,
    context: Context,
    holidaySettings: HolidaySettings,
    today: LocalDate,
    eventsLive: MutableState<List<CalendarEvent>>
) {
    scope.launch {
        // Takes a single snapshot instead of collecting, so later storage changes are not seen
        // until the next reload. An empty flow or a missing "base" calendar leaves calendar null.
        val calendarState = CalendarDataStorage.getCalendarDataFlow(context).firstOrNull()
        val calendar = calendarState?.calendars?.get("base")
        // The googleBirthdaysEnabled flag is passed through, so device birthdays appear here only
        // when the effective settings allow them.
        val birthdays = CalendarDataStorage.getBirthdays(
            context,
            "base",
            holidaySettings.googleBirthdaysEnabled
        )
        val storedHolidays = CalendarDataStorage.extractHolidays(calendar)
        val eventEntries = mutableListOf<CalendarEvent>()
        // Each name becomes its own row, so a date with two names yields two birthday events.
        // These and the stored holidays are editable (readOnly false).
        birthdays.forEach { (date, names) ->
            names.forEach { name ->
                eventEntries += CalendarEvent(date, name, EventType.BIRTHDAY, false)
            }
        }
        val holidayEntries = mutableListOf<CalendarEvent>()
        storedHolidays.forEach { (date, names) ->
            names.forEach { name ->
                holidayEntries += CalendarEvent(date, name, EventType.HOLIDAY, false)
            }
        }
        val holidayOccurrences = mutableListOf<CalendarEvent>()
        // The keys combine month, day and title and ignore the year, so a stored holiday matches a
        // built-in occurrence on the same calendar day with the same title.
        val holidayKeys = storedHolidays.flatMap { (date, names) ->
            names.map { holidayKey(date.monthValue, date.dayOfMonth, it) }
        }.toSet()
        // Built-in holidays already stored in the calendar are not added twice.
        val occurrenceEntries = HolidayResolver.builtInForYear(
            holidaySettings,
            today.year
        ).filter { occurrence ->
            holidayKey(occurrence.date.monthValue, occurrence.date.dayOfMonth, occurrence.title) !in holidayKeys
        }.groupBy { it.id }
        // Groups are by holiday id, so a multi-day holiday becomes one read-only row. Example:
        // occurrences on May 1, 2 and 3 give date May 1 with endDate May 3; a single day gives
        // endDate null.
        occurrenceEntries.values.forEach { occurrences ->
            val sorted = occurrences.sortedBy { it.date }
            // groupBy never makes an empty group, so this guard only protects against that case.
            val first = sorted.firstOrNull() ?: return@forEach
            val last = sorted.last()
            holidayOccurrences += CalendarEvent(
                date = first.date,
                title = first.title,
                type = EventType.HOLIDAY,
                readOnly = true,
                endDate = last.date.takeIf { it != first.date },
                builtInHolidayId = first.id,
                ruleDescription = HolidayCatalog.holidayById(first.id)?.rule?.describeHolidayRule()
            )
        }
        // Sorting uses month then day and ignores the year. Sequence sorting is stable, so on
        // equal days birthdays come before stored holidays, and those before built-ins.
        listOf(
            eventEntries,
            holidayEntries,
            holidayOccurrences
        ).asSequence()
            .flatten()
            .sortedWith(compareBy({ it.date.monthValue }, { it.date.dayOfMonth }))
            .toList()
            .also { setEvents(eventsLive, it) }
    }
}

/**
 * Adapts the shared AppTopBar: the overflow icon sets menuExpanded, and the menu content reads the
 * same holder to show or hide itself.
 */
@Composable
fun EventsTopBar(
    onBack: () -> Unit,
    menuExpanded: MutableState<Boolean>,
    chromeColors: AppChromeColors,
    showSettings: MutableState<Boolean>,
    editingEvent: MutableState<CalendarEvent?>,
    showEventDialog: MutableState<Boolean>
) {
    // The click lambda is remembered without keys; it stays correct because the same menuExpanded
    // holder is passed on every recomposition.
    AppTopBar(
        title = "Мои события",
        onBack = onBack,
        rightActionIcon = Icons.Filled.MoreVert,
        rightActionContentDescription = "Меню событий",
        onRightActionClick = remember { { setMenuExpanded(menuExpanded, true) } },
        rightActionMenuContent = {
            EventsTopBarMenu(
                colors = chromeColors,
                showMenu = menuExpanded,
                showSettings = showSettings,
                editingEvent = editingEvent,
                showEventDialog = showEventDialog
            )
        }
    )
}

// ─── Event card ──────────────────────────────────────────────────────────────

private fun monthPrepositionalLabel(month: java.time.Month): String = when (month) {
    java.time.Month.JANUARY -> "января"
    java.time.Month.FEBRUARY -> "феврале"
    java.time.Month.MARCH -> "марте"
    java.time.Month.APRIL -> "апреле"
    java.time.Month.MAY -> "мае"
    java.time.Month.JUNE -> "июне"
    java.time.Month.JULY -> "июле"
    java.time.Month.AUGUST -> "августе"
    java.time.Month.SEPTEMBER -> "сентябре"
    java.time.Month.OCTOBER -> "октябре"
    java.time.Month.NOVEMBER -> "ноябре"
    java.time.Month.DECEMBER -> "декабре"
}

/**
 * Checked fresh on every call with nothing cached, so callers see grants or revokes made since the
 * last check.
 */
private fun hasReadCalendarPermission(context: Context): Boolean =
    androidx.core.content.ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.READ_CALENDAR
    ) == PackageManager.PERMISSION_GRANTED

/**
 * Pattern "d MMMM yyyy" in the default locale: day 5 of March gives "5 March" plus the four-digit
 * year in English, and the genitive "5 марта" in Russian.
 */
@Composable
private fun formatDate(date: LocalDate): String {
    val locale = java.util.Locale.getDefault()
    val formatter = java.time.format.DateTimeFormatter.ofPattern("d MMMM yyyy", locale)
    return formatter.format(date)
}

// ─── Dialogs ─────────────────────────────────────────────────────────────────

private data class EpisodeDeleteHint(
    val episodeDate: LocalDate,
    val episodeLabel: String
)

/**
 * One case per way the editor can open: a blank add, or an edit of a birthday, an episodic holiday
 * or a custom event, each carrying the ids and initial values that kind needs.
 */
private sealed interface EventEditorRequest {
    data object Add : EventEditorRequest
    data class EditBirthday(val sourceEventId: String, val initialName: String, val date: LocalDate) : EventEditorRequest
    data class EditEpisodicHoliday(val holidayId: String, val initialName: String, val occurrenceDate: LocalDate) : EventEditorRequest
    data class EditCustom(val eventId: String, val initialName: String, val initialDate: LocalDate) : EventEditorRequest
}

/**
 * The three kinds of entry a delete request can target, matching the edit cases except plain add.
 */
private enum class ManageableKind { BIRTHDAY, EPISODIC_HOLIDAY, CUSTOM }

/**
 * Only kind and sourceId are required. The date, manual id and episode fields default to null and
 * eventName to an empty string, so each kind fills in just the fields it uses.
 */
private data class PendingDeleteRequest(
    val kind: ManageableKind,
    val sourceId: String,
    val sourceDate: LocalDate? = null,
    val manualId: String? = null,
    val episodeDate: LocalDate? = null,
    val episodeLabel: String? = null,
    val eventName: String = "",
)

// The dropdown menu shown from the top bar and the banner placed at the bottom of the screen.
@Composable
private fun BoxScope.EventsTopBarMenu(
    colors: AppChromeColors,
    showMenu: MutableState<Boolean>,
    showSettings: MutableState<Boolean>,
    editingEvent: MutableState<CalendarEvent?>,
    showEventDialog: MutableState<Boolean>,
) {
    /**
     * Shown while menuExpanded is true. A tap outside closes it, and the small negative offset
     * moves it left and up from its anchor.
     */
    DropdownMenu(
        expanded = getMenuExpanded(showMenu),
        onDismissRequest = { setMenuExpanded(showMenu, false) },
        offset = DpOffset((-6).dp, (-2).dp),
        containerColor = colors.menuSurface
    ) {
        // Edit opens the events settings screen; editingEvent is left as it is.
        DropdownMenuItem(
            text = { Text("Edit") },
            onClick = {
                setMenuExpanded(showMenu, false)
                setShowSettings(showSettings, true)
            },
            modifier = Modifier.heightIn(min = 34.dp),
            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp)
        )
        // Clearing editingEvent before opening the dialog makes the overlay start with no initial
        // name, date or type.
        DropdownMenuItem(
            text = { Text("Add event") },
            onClick = {
                setMenuExpanded(showMenu, false)
                // A new event starts without a selection.
                setSelectedEvent(editingEvent, null)
                setShowEventDialog(showEventDialog, true)
            },
            modifier = Modifier.heightIn(min = 34.dp),
            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp)
        )
    }
}

/**
 * Only reads the dialog flag and never writes it; the keyboard state comes from imeVisibleCompat
 * in the caller.
 */
@Composable
fun EventsBottomBar(
    imeVisible: Boolean,
    colors: AppChromeColors,
    showEventDialog: MutableState<Boolean>,
) {
    // The banner is left out while the event dialog shows or the keyboard is up.
    if (!isBannerHidden(showEventDialog) && !imeVisible) {
        // navigationBarsPadding keeps the banner above the system navigation bar, and the
        // background colour fills that inset area too.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.bottomBarSurface)
                .navigationBarsPadding()
        ) {
            // This Column and its nav-bar padding are still drawn when StoreFeatures.shouldShowAds
            // is false; only the event dialog and the keyboard remove them.
            YandexBanner(
                adUnitId = "YOUR_AD_UNIT_ID",
                enabled = StoreFeatures.shouldShowAds,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 4.dp)
            )
        }
    }
}

/**
 * A full-screen overlay: a dimmed backdrop that closes on tap, and a centred panel showing the
 * date range, the title and a delete action.
 */
@Composable
internal fun EventViewOverlay(event: CalendarEvent, onClose: () -> Unit, onDisable: () -> Unit) {
    val colors = AppChromeTheme.colors
    // System back closes the overlay instead of leaving the screen, because this handler is
    // composed later than the screen's.
    BackHandler(onBack = onClose)
    Box(modifier = Modifier.fillMaxSize())
    {
        // The backdrop fills the parent at 30% black. Any tap on it calls onClose, and taps on the
        // Surface above it do not reach it.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(Color.Black.copy(alpha = 0.3f))
                .clickable { onClose() }
        )
        
        // Det faktiske overlay-panelet (centrert vertikalt)
        Surface(
            modifier = Modifier
                .align(Alignment.Center)
                .padding(horizontal = 12.dp)
                .fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            color = colors.menuSurface,
            shadowElevation = 12.dp
        ) {
            
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, end = 20.dp, top = 10.dp, bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                
                // The row has a fixed 54dp height, with the date in a 110dp column, the title
                // taking the remaining width, and the delete button at the end.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(54.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // Tittelen med hjelpetekst
                    Column(
                        modifier = Modifier
                            .width(110.dp)
                            .padding(horizontal = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(1.dp)
                    ) {
                        // Multi-day holidays show a range here, because their endDate is set in
                        // reloadEvents.
                        Text(
                            text = formatDateRange(event),
                            style = MaterialTheme.typography.titleSmall,
                            color = colors.headerText
                        )
                        Text(
                            text = "",
                            style = EventWizardSubTitleStyle,
                            color = colors.headerText.copy(alpha = 0.78f)
                        )
                    }
                    
                    // Standard innhold
                    Text(
                        text = event.title,
                        style = MaterialTheme.typography.titleMedium,
                        color = colors.headerText,
                        modifier = Modifier.weight(1f),
                        maxLines = 4,
                        overflow = TextOverflow.Ellipsis
                    )
                    
                    // Sletterar
                    AppChromeActionButton(onClick = onDisable) {
                        Icon(
                            imageVector = Icons.Outlined.Delete,
                            contentDescription = "Slett",
                            tint = colors.icon
                        )
                    }
                }
                
                // Lukknings-handle
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .height(3.dp)
                        .width(44.dp)
                        .clip(RoundedCornerShape(99.dp))
                        .background(colors.headerText.copy(alpha = 0.75f))
                        .clickable { onClose() }
                )
            }
        }
    }
}

// Content of the event overlay card: standard-event label, title, date range,
// optional rule text, and the disable / close corner buttons.
@Composable
private fun EventViewOverlayCard(
    event: CalendarEvent,
    colors: AppChromeColors,
    onDisable: () -> Unit,
    onClose: () -> Unit,
) {
    // The column centres the text, and the two corner buttons are drawn on top of it at the
    // top-left and top-right of the same Box.
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 22.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "Стандартное событие",
                modifier = Modifier.fillMaxWidth(),
                color = colors.secondaryText,
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center,
            )
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = event.title,
                modifier = Modifier.fillMaxWidth(),
                color = colors.primaryText,
                style = MaterialTheme.typography.titleMedium,
                textAlign = TextAlign.Center,
            )
            Spacer(modifier = Modifier.height(14.dp))
            Text(
                text = formatDateRange(event),
                modifier = Modifier.fillMaxWidth(),
                color = colors.primaryText,
                style = MaterialTheme.typography.bodyLarge,
                textAlign = TextAlign.Center,
            )
            // Shown only for non-blank text. Plain-date rules give null from describeHolidayRule,
            // so those holidays show no rule line.
            event.ruleDescription?.takeIf { it.isNotBlank() }?.let { rule ->
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = rule,
                    modifier = Modifier.fillMaxWidth(),
                    color = colors.secondaryText,
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
            }
        }
        // The disable action sits at the top-left and the close action at the top-right, each
        // inset by 10dp.
        EventDisableCornerButton(
            onClick = onDisable,
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(10.dp),
        )
        IconButton(
            onClick = onClose,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(10.dp)
                .size(22.dp),
        ) {
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = "Закрыть",
                tint = colors.iconTint,
            )
        }
    }
}

@Composable
internal fun EmptyCenter(
    text: String,
) {
    val colors = AppChromeTheme.colors
    // Fills all available space and centres the single line of text both ways.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp, vertical = 0.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = text,
            color = colors.secondaryText,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

@Composable
internal fun EventsSearchField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = AppChromeTheme.colors
    // Stateless: the caller owns the text and gets every edit, including the clear action, through
    // onValueChange.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        singleLine = true,
        label = { Text("Поиск по имени", color = colors.secondaryText) },
        leadingIcon = {
            Icon(
                imageVector = Icons.Filled.Search,
                contentDescription = null,
                tint = colors.secondaryText
            )
        },
        trailingIcon = {
            if (value.isNotBlank()) {
                // Clearing sends an empty string through the same callback, so filtering reacts as
                // it does to typing.
                IconButton(onClick = { onValueChange("") }) {
                    Icon(
                        imageVector = Icons.Filled.Close,
                        contentDescription = "Очистить",
                        tint = colors.secondaryText
                    )
                }
            }
        },
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = colors.primaryText,
            unfocusedTextColor = colors.primaryText,
            focusedContainerColor = colors.surface,
            unfocusedContainerColor = colors.surface,
            focusedBorderColor = Color(0xFFB6B6B6),
            unfocusedBorderColor = Color(0xFFD1D1D1),
            cursorColor = colors.primaryText,
            focusedLabelColor = colors.secondaryText,
            unfocusedLabelColor = colors.secondaryText
        ),
        keyboardOptions = KeyboardOptions.Default.copy(
            imeAction = ImeAction.Search
        )
    )
}

/**
 * Returns true if either of two signals reports the keyboard as shown: root insets read on each
 * global layout, or the Compose ime inset.
 */
@Composable
fun imeVisibleCompat(): Boolean {
    val view = LocalView.current
    val imeVisible = remember { mutableStateOf(false) }

    DisposableEffect(view) {
        // A layout listener reads the root insets, so the view's own insets listener is left in
        // place and the insets are not consumed.
        val layoutListener = android.view.ViewTreeObserver.OnGlobalLayoutListener {
            // If the view is not attached, the root insets are null and the comparison yields
            // false.
            imeVisible.value = ViewCompat.getRootWindowInsets(view)
                ?.isVisible(WindowInsetsCompat.Type.ime()) == true
        }
        view.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)

        // очистка при уходе
        onDispose {
            view.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
        }
    }

    // Any bottom ime padding above zero counts as visible. This Compose read also recomposes the
    // caller when the inset changes.
    val fallback = WindowInsets.ime.asPaddingValues()
        .calculateBottomPadding() > 0.dp

    return imeVisible.value || fallback
}

/**
 * Hides one event in one of two ways: built-in read-only holidays get a disabling override, and
 * every other event is removed from storage by date and title. Nothing here updates the events
 * list.
 */
internal suspend fun disableEvent(
    context: Context,
    event: CalendarEvent,
    onWidgetUpdate: () -> Unit
) {
    val holidayId = event.builtInHolidayId
    // The built-in path depends on both readOnly and a non-null builtInHolidayId; reloadEvents
    // sets both for resolved holidays.
    if (event.readOnly && holidayId != null) {
        HolidaySettingsRepository.setOverride(
            context,
            holidayId,
            false
        )
    } else {
        when (event.type) {
            // Stored entries are matched by date plus title in the "base" calendar, so two entries
            // with the same title on the same day cannot be told apart here.
            EventType.HOLIDAY -> CalendarDataStorage.removeHoliday(
                context,
                "base",
                event.date,
                event.title
            )
            EventType.BIRTHDAY -> CalendarDataStorage.removeBirthday(
                context,
                "base",
                event.date,
                event.title
            )
        }
    }
    // Runs after either path finishes, so any widget refresh sees the change.
    onWidgetUpdate()
}

@Composable
private fun EventDisableCornerButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = AppChromeTheme.colors

    // The 26dp size is set before clickable, so the whole 26dp circle responds to taps.
    Surface(
        modifier = modifier
            .size(26.dp)
            .clickable(
                onClick = onClick
            ),
        shape = CircleShape,
        color = colors.menuSurface,
        contentColor = colors.iconTint,
        tonalElevation = 0.dp,
        shadowElevation = 2.dp,
        border = BorderStroke(
            width = 1.dp,
            color = colors.cardBorder
        )
    ) {
        Box(
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Default.PowerSettingsNew,
                contentDescription = "Временно отключено",
                modifier = Modifier.size(14.dp)
            )
        }
    }
}

// Rules that are plain dates need no description and yield null.
private fun HolidayRule.describeHolidayRule(): String? {
    // Turns a rule into readable Russian. Example: NthWeekday with occurrence 2, SUNDAY and month
    // 3 gives "Второе воскресенье марта", and DayOfYear 256 gives "256-й день года".
    return when (val rule = this) {
        is HolidayRule.FixedDate,
        is HolidayRule.DateRange,
        is HolidayRule.MonthDateRange,
        is HolidayRule.ExactDates -> null

        is HolidayRule.DayOfYear -> {
            "${rule.dayOfYear}-й день года"
        }

        is HolidayRule.NthWeekday -> {
            // The ordinal's ending depends on the weekday, so it is chosen from the same set of
            // days as lastWeekdayPrefix uses.
            val weekNumber = rule.occurrence.weekdayOrdinalName(rule.dayOfWeek)
            "$weekNumber ${rule.dayOfWeek.ruName()} ${rule.month.monthGenitiveName()}"
        }

        is HolidayRule.LastWeekday -> {
            "${rule.dayOfWeek.lastWeekdayPrefix()} ${rule.dayOfWeek.ruName()} ${rule.month.monthGenitiveName()}"
        }

        is HolidayRule.OrthodoxEasterOffset -> when (rule.dayOffset) {
            // Offsets 0, -7, -56 and 49 have fixed wording; every other offset is built from its
            // absolute value and sign below.
            0 -> "Рассчитывается по православной пасхалии"
            -7 -> "Воскресенье за 7 дней до православной Пасхи"
            -56 -> "Понедельник за 56 дней до православной Пасхи"
            49 -> "50-й день после православной Пасхи"
            else -> {
                // Example: offset -3 gives days 3 and the "before" wording, and offset 10 gives
                // the "after" wording with 10.
                val days = abs(rule.dayOffset)
                if (rule.dayOffset < 0) {
                    "За $days дней до православной Пасхи"
                } else {
                    "Через $days дней после православной Пасхи"
                }
            }
        }

        is HolidayRule.GregorianEasterOffset -> when (rule.offsetDays) {
            0 -> "Рассчитывается по григорианской пасхалии"
            else -> {
                // Same scheme for the Gregorian rule, but only offset 0 has fixed wording.
                val days = abs(rule.offsetDays)
                if (rule.offsetDays < 0) {
                    "За $days дней до Пасхи"
                } else {
                    "Через $days дней после Пасхи"
                }
            }
        }
    }
}

// Picks the ordinal's ending to agree with the weekday's grammatical gender.
private fun Int.weekdayOrdinalName(
    weekday: DayOfWeek
): String {
    // Tuesday, Wednesday, Friday and Saturday take the feminine ending here; the other three take
    // the neuter one.
    val feminine = weekday == DayOfWeek.TUESDAY ||
            weekday == DayOfWeek.WEDNESDAY ||
            weekday == DayOfWeek.FRIDAY ||
            weekday == DayOfWeek.SATURDAY

    // Spelled-out words cover 1 to 4 only. Any other number, including 0 or a negative, gets a
    // digit form such as "5-я" or "5-е".
    return if (feminine) {
        when (this) {
            1 -> "Первая"
            2 -> "Вторая"
            3 -> "Третья"
            4 -> "Четвёртая"
            else -> "$this-я"
        }
    } else {
        when (this) {
            1 -> "Первое"
            2 -> "Второе"
            3 -> "Третье"
            4 -> "Четвёртое"
            else -> "$this-е"
        }
    }
}

/**
 * Lowercase nominative names, which the rule texts place after the ordinal or the "last" prefix.
 */
private fun DayOfWeek.ruName(): String {
    return when (this) {
        DayOfWeek.MONDAY -> "понедельник"
        DayOfWeek.TUESDAY -> "вторник"
        DayOfWeek.WEDNESDAY -> "среда"
        DayOfWeek.THURSDAY -> "четверг"
        DayOfWeek.FRIDAY -> "пятница"
        DayOfWeek.SATURDAY -> "суббота"
        DayOfWeek.SUNDAY -> "воскресенье"
    }
}

/**
 * Uses the same grammatical split as weekdayOrdinalName, so "last" agrees with the weekday.
 */
private fun DayOfWeek.lastWeekdayPrefix(): String {
    return when (this) {
        DayOfWeek.TUESDAY,
        DayOfWeek.WEDNESDAY,
        DayOfWeek.FRIDAY,
        DayOfWeek.SATURDAY -> "Последняя"

        else -> "Последнее"
    }
}

// The year is irrelevant; "MMMM" in Russian formats the month in the genitive case.
private fun Int.monthGenitiveName(): String {
    // The receiver must be a month number from 1 to 12; any other value makes LocalDate.of throw a
    // DateTimeException.
    return LocalDate.of(2026, this, 1)
        .format(
            DateTimeFormatter.ofPattern(
                "MMMM",
                Locale.forLanguageTag("ru")
            )
        )
}

// The add/edit overlay for the event being edited (none: a new one); saving replaces it.
@Composable
internal fun eventsScreenOverlayContent(
    scope: CoroutineScope,
    context: Context,
    holidaySettings: HolidaySettings,
    today: LocalDate,
    editingEvent: MutableState<CalendarEvent?>,
    showDialog: MutableState<Boolean>,
    pendingDeleteEvent: MutableState<CalendarEvent?>,
    events: MutableState<List<CalendarEvent>>
) {
    // Read once per composition, so every callback below sees the event as it was when this
    // overlay was composed.
    val editing = getEditingEvent(editingEvent)
    // A null editing event leaves all initial fields null, which the add flow relies on.
    EventsOverlay(
        initialName = editing?.title,
        initialDate = editing?.date,
        initialType = editing?.type,
        onClose = { setEditingEvent(editingEvent, null); setShowAddOverlay(showDialog, false) },
        onDeleteRequest = {
            setPendingDelete(pendingDeleteEvent, editing)
            setEditingEvent(editingEvent, null)
            setShowAddOverlay(showDialog, false)
        },
        onBirthdaySaved = { date, name ->
            scope.launch { saveBirthday(context, date, name, editingEvent, scope, holidaySettings, today, events, showDialog) }
        },
        onHolidaySaved = { date, name ->
            scope.launch { replaceWithHolidayEvent(context, date, name, editingEvent, scope, holidaySettings, today, events, showDialog) }
        }
    )
}
