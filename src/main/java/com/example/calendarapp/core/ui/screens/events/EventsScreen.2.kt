package com.example.calendarapp.core.ui.screens.events

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.calendarapp.MainActivity
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.events.HolidayCatalog
import com.example.calendarapp.core.events.HolidayCategory
import com.example.calendarapp.core.events.HolidayResolver
import com.example.calendarapp.core.events.HolidayRule
import com.example.calendarapp.core.events.HolidaySettings
import com.example.calendarapp.core.events.HolidaySource
import com.example.calendarapp.core.ui.bars.AppTopBar
import com.example.calendarapp.core.ui.theme.AppChromeColors
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.launch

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
    if (!checked) {
        scope.launch { disableGoogleBirthdays(context) }
        return
    }
    val mainActivity = context as? MainActivity
    // Permission is re-read here, so without a MainActivity and without access the checkbox ends
    // unchecked and nothing is imported.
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
    // The grant result comes back asynchronously; the checkbox and the stored flag are only
    // updated inside the callback.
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
    // The checkbox and the stored enabled flag both follow the grant result, so a denial leaves
    // the feature off rather than half-enabled.
    setGoogleBirthdaysChecked(googleBirthdaysChecked, isGranted)
    scope.launch { saveGoogleBirthdaysEnabled(context, isGranted) }
}

private fun onHolidaySourceToggled(
     scope: CoroutineScope,
    context: Context,
     source: HolidaySource,
     value: Boolean
) {
    scope.launch { saveHolidaySourceEnabled(context, source, value) }
}

private fun onHolidayCategoryToggled(
     scope: CoroutineScope, context: Context, source: HolidaySource, category: HolidayCategory, value: Boolean
) {
    scope.launch { saveHolidayCategoryEnabled(context, source, category, value) }
}

private fun onHolidayToggled(
     scope: CoroutineScope, context: Context, id: String, value: Boolean
) {
    scope.launch { saveHolidayEnabled(context, id, value) }
}

fun getSelectedEventType(selectedEventType: MutableState<EventType?>): EventType? {
     return selectedEventType.value
}

private fun getPeriodFilter(periodFilter: MutableState<String>): String {
     return periodFilter.value
}

private fun reloadEvents(
     scope: CoroutineScope,
    context: Context,
    holidaySettings: HolidaySettings,
    selectedDate: LocalDate,
    eventsLive: MutableState<List<CalendarEvent>>
) {
    scope.launch {
        // Only the first emitted value is read, so a later change to the stored data needs another
        // reload.
        val calendarState = CalendarDataStorage.getCalendarDataFlow(context).firstOrNull()
        // The calendar is null when nothing was emitted or there is no "base" entry, and it is
        // passed on to extractHolidays as is.
        val calendar = calendarState?.calendars?.get("base")
        // Whether birthdays imported from Google are included depends on the current setting.
        val birthdays = CalendarDataStorage.getBirthdays(
            context,
            "base",
            holidaySettings.googleBirthdaysEnabled
        )
        val extractHolidays = CalendarDataStorage.extractHolidays(calendar)
        val eventEntries = mutableListOf<CalendarEvent>()
        birthdays.forEach { (date, names) ->
            names.forEach { name ->
                eventEntries += CalendarEvent(date, name, EventType.BIRTHDAY, false)
            }
        }
        val holidayEntries = mutableListOf<CalendarEvent>()
        extractHolidays.forEach { (date, names) ->
            names.forEach { name ->
                holidayEntries += CalendarEvent(date, name, EventType.HOLIDAY, false)
            }
        }
        val holidayOccurrences = mutableListOf<CalendarEvent>()
        // The key is month, day and title, with no year, so a stored holiday suppresses the
        // built-in one with the same title on that calendar day.
        val holidayKeys = extractHolidays.flatMap { (date, names) ->
            names.map { holidayKey(date.monthValue, date.dayOfMonth, it) }
        }.toSet()
        // Built-in holidays already stored in the calendar are not added twice.
        val occurrenceEntries = HolidayResolver.builtInForYear(
            holidaySettings,
            selectedDate.year
        ).filter { occurrence ->
            holidayKey(occurrence.date.monthValue, occurrence.date.dayOfMonth, occurrence.title) !in holidayKeys
        }.groupBy { it.id }
        // Built-in occurrences are grouped by holiday id, so a multi-day holiday becomes one card
        // spanning its earliest to latest date; a single-day one gets a null end date.
        occurrenceEntries.values.forEach { occurrences ->
            val sorted = occurrences.sortedBy { it.date }
            val first = sorted.firstOrNull() ?: return@forEach
            val last = sorted.last()
            holidayOccurrences += CalendarEvent(
                date = first.date,
                name = first.title,
                type = EventType.HOLIDAY,
                isBuiltIn = true,
                occurrenceEndDate = last.date.takeIf { it != first.date },
                holidayId = first.id,
                ruleLabel = HolidayCatalog.holidayById(first.id)?.rule?.describeHolidayRule()
            )
        }
        // The sort ignores the year, so entries order as in one calendar year. The sort is stable,
        // so on the same day birthdays stay before stored holidays, which stay before built-ins.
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

@Composable
fun EventsTopBar(
    onBack: () -> Unit,
    menuExpanded: MutableState<Boolean>,
    chromeColors: AppChromeColors,
    showDeleteAllEventsDialog: MutableState<Boolean>,
    showEventEditorDialog: MutableState<Boolean>,
    showNearestDaysDialog: MutableState<Boolean>
) {
    AppTopBar(
        title = "Мои события",
        onBack = onBack,
        trailingIcon = Icons.Filled.MoreVert,
        trailingContentDescription = "Меню событий",
        onTrailingClick = remember { { setMenuExpanded(menuExpanded, true) } },
        menuContent = {
            EventsTopBarMenu(
                chromeColors = chromeColors,
                menuExpanded = menuExpanded,
                showDeleteAllEventsDialog = showDeleteAllEventsDialog,
                showEventEditorDialog = showEventEditorDialog,
                showNearestDaysDialog = showNearestDaysDialog
            )
        }
    )
}

// ─── Event card ──────────────────────────────────────────────────────────────

private fun categoryFor(event: CalendarEvent): HolidayCategory = when (event.holidayId) {
    // Only the default Easter id maps to EASTER; every other built-in holiday, including other
    // Easter-offset ones, counts as BUILT_IN.
    HolidayCatalog.DEFAULT_EASTER_ID -> HolidayCategory.EASTER
    else -> HolidayCategory.BUILT_IN
}

/**
 * Day and month are printed as plain numbers without padding, so a fixed date on day 5 of month 3
 * reads "каждый год 5.3".
 */
private fun HolidayRule.describeHolidayRule(): String = when (val rule = this) {
    is HolidayRule.FixedDate -> "каждый год ${rule.day}.${rule.month.value}"
    is HolidayRule.NthWeekdayOfMonth -> "${rule.weekOfMonth} ${weekdayLabel(rule.dayOfWeek).lowercase()} ${monthPrepositionalLabel(rule.month)}"
    is HolidayRule.LastWeekdayOfMonth -> "последний(ая) ${weekdayLabel(rule.dayOfWeek).lowercase()} ${monthPrepositionalLabel(rule.month)}"
    is HolidayRule.EasterOffset -> when (rule.offsetDays) {
        0 -> "каждое пасхальное воскресенье"
        -2 -> "каждый пасхальный пятница"
        1 -> "каждый пасхальный понедельник"
        else -> "${if (rule.offsetDays < 0) "за" else "через"} ${kotlin.math.abs(rule.offsetDays)} дн. после Пасхи"
    }
    is HolidayRule.FixedDateRange -> "${rule.startDay}.${rule.startMonth.value}–${rule.endDay}.${rule.endMonth.value}"
    is HolidayRule.FixedDatesGroup -> rule.dates.joinToString { "${it.day}.${it.month.value}" }
}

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
 * Only READ_CALENDAR is checked; this is re-evaluated on every call and is not cached.
 */
private fun hasReadCalendarPermission(context: Context): Boolean =
    androidx.core.content.ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.READ_CALENDAR
    ) == PackageManager.PERMISSION_GRANTED

@Composable
private fun formatDate(date: LocalDate): String {
    val locale = java.util.Locale.getDefault()
    // The formatter is built on every call from the default locale at that moment, so month names
    // follow the device language; in an English locale, day 5 of March prints as "5 March"
    // followed by the four-digit year.
    val formatter = java.time.format.DateTimeFormatter.ofPattern("d MMMM yyyy", locale)
    return formatter.format(date)
}

// ─── Dialogs ─────────────────────────────────────────────────────────────────

private data class EpisodeDeleteHint(
    val episodeDate: LocalDate,
    val episodeLabel: String
)

/**
 * Each variant carries the values the editor starts with: Add has none, while edits keep the id of
 * the item being changed.
 */
private sealed interface EventEditorRequest {
    data object Add : EventEditorRequest
    data class EditBirthday(val sourceEventId: String, val initialName: String, val date: LocalDate) : EventEditorRequest
    data class EditEpisodicHoliday(val holidayId: String, val initialName: String, val occurrenceDate: LocalDate) : EventEditorRequest
    data class EditCustom(val eventId: String, val initialName: String, val initialDate: LocalDate) : EventEditorRequest
}

private data class PendingDeleteRequest(
    val kind: ManageableKind,
    val sourceId: String,
    val sourceDate: LocalDate? = null,
    val manualId: String? = null,
    val episodeDate: LocalDate? = null,
    val episodeLabel: String? = null,
    val eventName: String = "",
)
