/*
 * Shows every reminder from the user's calendars as one searchable list, with per-calendar
 * filtering, single and bulk deletion, editing, and creation of new reminders in the base
 * calendar. RemindersScreen loads the calendar list once and collects the calendar data flow,
 * merges both into one list sorted by next trigger, then narrows it by the chosen calendar chip
 * and the search text before handing each item to ReminderRow. Dialogs and editor overlays are
 * driven by state fields (deletingReminder, bulkDeleteMode, editingReminder,
 * showAddReminderForCalendar), and the actual storage work runs in coroutines on the screen's
 * scope. Reminders of protected calendars stay hidden until the security session reports that
 * calendar as unlocked.
 */
package com.example.calendarapp.core.ui.screens.reminders

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.clickable
import androidx.compose.foundation.MarqueeAnimationMode
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Search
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.calendarapp.MainActivity
import com.example.calendarapp.ads.YandexBanner
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.data.SecuritySettings
import com.example.calendarapp.core.data.loadCalendars
import com.example.calendarapp.core.models_calendar.BaseCalendar
import com.example.calendarapp.core.store.StoreFeatures
import com.example.calendarapp.core.ui.bars.AppTopBar
import com.example.calendarapp.core.ui.components.AppConfirmationDialog
import com.example.calendarapp.core.ui.components.AppDialogTone
import com.example.calendarapp.core.ui.reminders.ReminderEditorOverlay
import com.example.calendarapp.core.ui.reminders.ReminderEditorResult
import com.example.calendarapp.core.ui.reminders.displayDateTime
import com.example.calendarapp.core.ui.reminders.repeatLabel
import com.example.calendarapp.core.ui.screens.imeVisibleCompat
import com.example.calendarapp.core.ui.security.SecurityUiSessionState
import com.example.calendarapp.core.ui.security.isCalendarProtected
import com.example.calendarapp.core.ui.theme.AppChromeTheme
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Shared pattern for the "next trigger" text in each row, so one formatter instance serves every
 * row.
 */
private val reminderScreenDateTimeFormatter = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm")

@Composable
fun RemindersScreen(
    onBack: () -> Unit,
    securitySettings: SecuritySettings,
    securitySession: SecurityUiSessionState
) {
    // Theme colors and the UI scale factor are read once per composition and reused by the bars,
    // FAB and rows below.
    val colors = AppChromeTheme.colors
    val uiScale = AppChromeTheme.uiScale
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val imeVisible = imeVisibleCompat()

    // Starts empty and is filled once by the LaunchedEffect below, so the first frame shows the
    // empty state until loading finishes.
    var calendars by remember { mutableStateOf<List<BaseCalendar>>(emptyList()) }
    var searchQuery by rememberSaveable { mutableStateOf("") }
    // Kept as a state holder rather than only a delegate because saveNewReminder receives the
    // holder itself and can change the filter from inside its coroutine.
    val selectedCalendarIdState = rememberSaveable { mutableStateOf<String?>(null) }
    var selectedCalendarId by selectedCalendarIdState
    // Same holder pattern as above: the holders for the add overlay, edited reminder and pending
    // deletion are passed whole to the save and delete helpers.
    val showAddReminderForCalendarState = remember { mutableStateOf(false) }
    var showAddReminderForCalendar by showAddReminderForCalendarState
    val editingReminderState = remember { mutableStateOf<DisplayReminder?>(null) }
    var editingReminder by editingReminderState
    val deletingReminderState = remember { mutableStateOf<DisplayReminder?>(null) }
    var deletingReminder by deletingReminderState
    var showMenu by remember { mutableStateOf(false) }
    // Null means no bulk-delete dialog; All or Past picks which list the dialog will delete.
    var bulkDeleteMode by remember { mutableStateOf<ReminderBulkDeleteMode?>(null) }
    // The flow is created once per composition lifetime; collectAsState starts from an empty
    // CalendarDataMap, so reminders appear only after the first emission.
    val calendarDataFlow = remember { CalendarDataStorage.getCalendarDataFlow(context) }
    val calendarData by calendarDataFlow.collectAsState(initial = CalendarDataStorage.CalendarDataMap())

    val calendarById = remember(calendars) { calendars.associateBy { it.id } }

    // Intercepts system back so it follows the same onBack path as the top bar arrow.
    BackHandler { onBack() }

    // Keyed on Unit, so calendars are loaded only once while this screen stays in composition.
    LaunchedEffect(Unit) {
        calendars = loadCalendars(context)
    }

    // The first calendar whose id or functionType is "base" is the only target for new reminders;
    // if none matches, adding is impossible.
    val baseCalendar = remember(calendars) {
        calendars.firstOrNull { it.id == "base" || it.functionType == "base" }
    }
    // Adding is allowed only when a base calendar exists and it is either unprotected or unlocked
    // in the current session, which also gates the FAB.
    val canAddReminder =
        baseCalendar != null &&
            (!securitySettings.isCalendarProtected(baseCalendar.id) ||
                securitySession.isCalendarUnlocked(baseCalendar.id))
    // Recomputed whenever stored data, the calendar list, security settings or the set of unlocked
    // calendars changes, so unlocking a calendar makes its reminders appear at once.
    val allReminders = remember(
        calendarData,
        calendars,
        calendarById,
        securitySettings,
        securitySession.protectedCalendarsUnlocked
    ) {
        // Each calendar is flattened into DisplayReminder items carrying its id, title and active
        // tile alongside the stored reminder and its computed next trigger.
        calendars
            .flatMap { calendar ->
                if (
                    securitySettings.isCalendarProtected(calendar.id) &&
                    !securitySession.isCalendarUnlocked(calendar.id)
                ) {
                    // A protected calendar that is still locked contributes no items, so its
                    // reminders are neither shown nor counted by the bulk actions.
                    emptyList<DisplayReminder>()
                } else {
                    CalendarDataStorage.extractReminders(calendarData.calendars[calendar.id]).map { reminder ->
                    DisplayReminder(
                        calendarId = calendar.id,
                        calendarTitle = calendar.title,
                        calendarActiveTile = calendar.activeTile,
                        reminder = reminder,
                        nextTrigger = CalendarDataStorage.nextReminderTriggerDateTime(reminder)
                    )
                    }
                }
            }
            .sortedWith(compareBy<DisplayReminder> { it.nextTrigger ?: LocalDateTime.MAX }
                .thenBy { it.calendarTitle }
                .thenBy { it.reminder.title.lowercase(Locale.getDefault()) })
    }
    // Filtering keeps the sorted order; the calendar filter applies first, then the text search.
    val visibleReminders = remember(allReminders, selectedCalendarId, searchQuery) {
        allReminders
            .asSequence()
            .filter { selectedCalendarId == null || it.calendarId == selectedCalendarId }
            .filter { item ->
                val query = searchQuery.trim().lowercase(Locale.getDefault())
                // A blank query lets every item through, so clearing the search restores the whole
                // filtered list.
                if (query.isBlank()) true else {
                    item.reminder.title.lowercase(Locale.getDefault()).contains(query) ||
                        item.reminder.description.lowercase(Locale.getDefault()).contains(query) ||
                        item.calendarTitle.lowercase(Locale.getDefault()).contains(query)
                }
            }
            .toList()
    }

    // Each time the filtered list changes (new search text, chip toggled, data update) the list
    // jumps back to its top; an empty list is skipped because there is no item to scroll to.
    LaunchedEffect(visibleReminders) {
        if (visibleReminders.isNotEmpty()) listState.scrollToItem(0)
    }

    // Reference time for "past" reminders is refreshed whenever the calendar data changes.
    val now = remember(calendarData) { LocalDateTime.now() }
    // A reminder counts as past when its next trigger is before the reference time or when it has
    // no next trigger at all: null?.isBefore(now) is null, and null != false is true.
    val pastReminders = remember(allReminders, now) {
        allReminders.filter { reminder -> reminder.nextTrigger?.isBefore(now) != false }
    }

    Scaffold(
        containerColor = colors.screenBackground,
        topBar = {
            AppTopBar(
                title = "Мои напоминания",
                onBack = onBack,
                rightActionIcon = Icons.Filled.MoreVert,
                rightActionContentDescription = "Действия",
                onRightActionClick = { showMenu = true },
                rightActionMenuContent = {
                    DropdownMenu(
                        expanded = showMenu,
                        onDismissRequest = { showMenu = false },
                        containerColor = colors.menuSurface
                    ) {
                        // Disabled when there is nothing to delete, so the confirmation dialog
                        // never opens with a count of zero.
                        DropdownMenuItem(
                            text = { Text("Удалить все") },
                            modifier = Modifier.heightIn(min = 40.dp),
                            enabled = allReminders.isNotEmpty(),
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
                            onClick = {
                                showMenu = false
                                bulkDeleteMode = ReminderBulkDeleteMode.All
                            }
                        )
                        // Enabled only when at least one reminder is past by the rule used for
                        // pastReminders.
                        DropdownMenuItem(
                            text = { Text("Удалить прошедшие") },
                            modifier = Modifier.heightIn(min = 40.dp),
                            enabled = pastReminders.isNotEmpty(),
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
                            onClick = {
                                showMenu = false
                                bulkDeleteMode = ReminderBulkDeleteMode.Past
                            }
                        )
                    }
                }
            )
        },
        bottomBar = {
            if (editingReminder == null && !showAddReminderForCalendar && !imeVisible) {
                // The banner bar is hidden while either editor overlay is open or the keyboard is
                // showing, so it does not cover the editor or the search field.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(colors.bottomBarSurface)
                        .navigationBarsPadding(),
                ) {
                    // Whether an ad is actually shown is decided by StoreFeatures.shouldShowAds;
                    // the column and its padding are still laid out when the banner is disabled.
                    YandexBanner(
                        adUnitId = "YOUR_YANDEX_BLOCK_ID",
                        enabled = StoreFeatures.shouldShowAds,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                    )
                }
            }
        },
        floatingActionButton = {
            if (
                !showAddReminderForCalendar &&
                editingReminder == null &&
                canAddReminder
            ) {
                // A custom round button is used instead of a stock FAB; its size follows the UI
                // scale, e.g. 60dp with a scale factor of 1.2 becomes 72dp.
                val interactionSource = remember { MutableInteractionSource() }
                Surface(
                    modifier = Modifier
                        .size(60.dp * uiScale.scaleFactor)
                        .clickable(interactionSource = interactionSource, indication = null) {
                            // Opening the add overlay also hides the FAB itself and the banner,
                            // since both check showAddReminderForCalendar.
                            showAddReminderForCalendar = true
                        },
                    shape = CircleShape,
                    color = Color(0xFF26261B),
                    contentColor = Color(0xFFFDEA09),
                    shadowElevation = 6.dp,
                ) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Icon(
                            Icons.Filled.Notifications,
                            contentDescription = "Добавить напоминание",
                            modifier = Modifier.size(32.dp * uiScale.scaleFactor),
                        )
                    }
                }
            }
        }
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(colors.screenBackground)
                .padding(paddingValues)
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                // The search field stays above the list in every state, including the empty ones,
                // so the user can always clear a query that matched nothing.
                ReminderSearchField(
                    value = searchQuery,
                    onValueChange = { searchQuery = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                )

                // Order matters: an empty overall list wins over an empty filtered list, and the
                // second message depends on whether a calendar chip filter is active.
                when {
                    allReminders.isEmpty() -> EmptyRemindersState("Напоминаний пока нет")
                    visibleReminders.isEmpty() -> EmptyRemindersState(
                        if (selectedCalendarId != null) "Нет напоминаний в этом календаре" else "Ничего не найдено"
                    )
                    else -> {
                        // The list reuses listState so the scroll-to-top effect above can reset
                        // it.
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            state = listState,
                            contentPadding = PaddingValues(12.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // Items are keyed by DisplayReminder.key so rows keep their identity
                            // when sorting or filtering moves them.
                            items(visibleReminders, key = { it.key }) { reminder ->
                                val isCalendarSelected = selectedCalendarId == reminder.calendarId
                                // Tapping the row opens the editor, the close icon asks for
                                // deletion, and the calendar chip toggles the calendar filter:
                                // tapping the chip of the selected calendar clears it, any other
                                // chip selects that calendar.
                                ReminderRow(
                                    reminder = reminder,
                                    isCalendarSelected = isCalendarSelected,
                                    onClick = { editingReminder = reminder },
                                    onDelete = { deletingReminder = reminder },
                                    onCalendarClick = { id ->
                                        selectedCalendarId = if (selectedCalendarId == id) null else id
                                    }
                                )
                            }
                        }
                    }
                }
            }

            // The calendar filter is left once the deleted reminders were the last ones shown by it.
            fun clearFilterIfEmptied(deleted: List<DisplayReminder>) {
                // Runs with the allReminders captured before deletion, so the deleted items are
                // excluded by hand; when nothing of the selected calendar remains, the filter is
                // reset so the list does not fall into the "no reminders in this calendar" state.
                if (allReminders.none { it.calendarId == selectedCalendarId && it !in deleted }) {
                    selectedCalendarId = null
                }
            }

            // The dialog stays on screen until deletingReminder becomes null, either through
            // dismiss or through the state holder given to the delete helper.
            deletingReminder?.let { reminder ->
                AppConfirmationDialog(
                    title = "Удалить напоминание?",
                    text = "${reminder.calendarTitle}\n${reminder.reminder.displayDateTime()} — ${reminder.reminder.title}",
                    confirmText = "Удалить",
                    dismissText = "Отмена",
                    tone = AppDialogTone.Destructive,
                    onConfirm = {
                        scope.launch {
                            // Deletion is awaited before the filter check, so the filter is only
                            // cleared after the storage call returns.
                            deleteReminderAndClearPending(context, reminder, deletingReminderState)
                            clearFilterIfEmptied(listOf(reminder))
                        }
                    },
                    onDismiss = { deletingReminder = null }
                )
            }

            // The list to delete is taken at composition, so the count in the dialog text is
            // exactly the set passed to deleteReminders on confirm.
            bulkDeleteMode?.let { mode ->
                val reminders = when (mode) {
                    ReminderBulkDeleteMode.All -> allReminders
                    ReminderBulkDeleteMode.Past -> pastReminders
                }
                // Title and list come from the same mode, keeping the wording in step with what
                // will be removed.
                AppConfirmationDialog(
                    title = when (mode) {
                        ReminderBulkDeleteMode.All -> "Удалить все напоминания?"
                        ReminderBulkDeleteMode.Past -> "Удалить прошедшие напоминания?"
                    },
                    text = "Будет удалено: ${reminders.size}. Это действие нельзя отменить.",
                    confirmText = "Удалить",
                    dismissText = "Отмена",
                    tone = AppDialogTone.Destructive,
                    onConfirm = {
                        bulkDeleteMode = null
                        scope.launch {
                            // bulkDeleteMode is cleared before this coroutine starts, so the
                            // dialog closes immediately while deletion continues in the
                            // background.
                            deleteReminders(reminders, context)
                            clearFilterIfEmptied(reminders)
                        }
                    },
                    onDismiss = { bulkDeleteMode = null }
                )
            }

            // The editor opens on the reminder's start date, or on today when no start date can be
            // read from it.
            editingReminder?.let { reminder ->
                ReminderEditorOverlay(
                    date = CalendarDataStorage.reminderStartLocalDate(reminder.reminder) ?: LocalDate.now(),
                    reminder = reminder.reminder,
                    onDismiss = { editingReminder = null },
                    onResult = { result: ReminderEditorResult ->
                        (context as? MainActivity)?.requestReminderPermissionsIfNeeded()
                        scope.launch {
                            // The permission request is issued on the UI side only when the
                            // context is a MainActivity; the save itself runs regardless of the
                            // outcome.
                            saveEditedReminder(context, reminder, result, editingReminderState)
                        }
                    }
                )
            }

            // New reminders always go into the base calendar; without one the overlay is not shown
            // even if the flag is set.
            if (showAddReminderForCalendar && baseCalendar != null) {
                ReminderEditorOverlay(
                    date = LocalDate.now(),
                    reminder = null,
                    onDismiss = { showAddReminderForCalendar = false },
                    onResult = { result: ReminderEditorResult ->
                        (context as? MainActivity)?.requestReminderPermissionsIfNeeded()
                        scope.launch {
                            // Receives both state holders so the helper can change the calendar
                            // filter and close the add overlay after saving.
                            saveNewReminder(context, baseCalendar, result, selectedCalendarIdState, showAddReminderForCalendarState)
                        }
                    }
                )
            }
        }
    }
}

/**
 * Single-line search field bound to the screen's saveable query; the search IME action only
 * changes the keyboard's action key, since no keyboard action handler is set.
 */
@Composable
private fun ReminderSearchField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = AppChromeTheme.colors
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        singleLine = true,
        label = {
            Text(
                text = "Поиск по напоминаниям",
                color = colors.secondaryText,
            )
        },
        leadingIcon = {
            Icon(
                imageVector = Icons.Filled.Search,
                contentDescription = null,
                tint = colors.secondaryText,
            )
        },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = colors.primaryText,
            unfocusedTextColor = colors.primaryText,
            focusedContainerColor = colors.surface,
            unfocusedContainerColor = colors.surface,
            focusedBorderColor = colors.bottomBarActive,
            unfocusedBorderColor = colors.divider,
            cursorColor = colors.primaryText,
        ),
    )
}

/**
 * Draws one reminder card: delete button, bell icon, title, a summary line built from the
 * reminder's settings, the description, and a calendar chip that reports its calendar id back
 * through onCalendarClick.
 */
@Composable
internal fun ReminderRow(
    reminder: DisplayReminder,
    isCalendarSelected: Boolean,
    onClick: () -> Unit,
    onDelete: () -> Unit,
    onCalendarClick: (String) -> Unit
) {
    val colors = AppChromeTheme.colors
    val item = reminder.reminder
    // Reminders with no future trigger show a fixed phrase instead of a formatted date.
    val nextText = reminder.nextTrigger?.format(reminderScreenDateTimeFormatter)
        ?: "будущих срабатываний нет"
    // Disabled reminders use the secondary text color for the title and the chip text, greying out
    // the card's main text.
    val titleColor = if (item.enabled) colors.primaryText else colors.secondaryText
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = colors.surface,
        shadowElevation = 1.dp,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(horizontal = 10.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The delete button sits before the clickable row body, so tapping it calls onDelete
            // without opening the editor.
            IconButton(onClick = onDelete, modifier = Modifier.size(34.dp)) {
                Icon(
                    Icons.Filled.Close,
                    contentDescription = "Удалить напоминание",
                    tint = colors.secondaryText,
                )
            }
            Spacer(Modifier.width(10.dp))
            Icon(
                Icons.Filled.Notifications,
                contentDescription = null,
                modifier = Modifier.size(26.dp),
                tint = if (item.enabled) colors.bottomBarActive else colors.secondaryText,
            )
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                // The title scrolls as a marquee without end and starts at once, so long titles
                // are readable in a single line; Clip keeps the marquee from adding an ellipsis.
                Text(
                    text = reminder.reminder.title,
                    modifier = Modifier.basicMarquee(
                        iterations = Int.MAX_VALUE,
                        animationMode = MarqueeAnimationMode.Immediately,
                    ),
                    color = titleColor,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Clip,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyLarge,
                )
                // Parts are joined with " · ": start, next trigger, repeat, an optional end date,
                // advance notice, on/off state, and flags. Example: showInDayNote true and
                // showOnTile false add " · в заметке"; both false give an empty joined string,
                // which takeIf drops, so no trailing separator is added.
                Text(
                    "старт: ${item.displayDateTime()} · след.: $nextText · ${item.repeatLabel()}" +
                        item.endDate?.let { " · до ${formatReminderDateForList(it)}" }.orEmpty() +
                        " · ${reminderAdvanceLabel(item.advanceMinutes)}" +
                        " · ${if (item.enabled) "вкл" else "выкл"}" +
                        listOfNotNull(
                            "в заметке".takeIf { item.showInDayNote },
                            "значок".takeIf { item.showOnTile },
                        ).joinToString(", ").takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty(),
                    color = colors.secondaryText,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall,
                )
                // A blank description is replaced by a placeholder so every card keeps three lines
                // of text.
                Text(
                    text = reminder.reminder.description.ifBlank {
                        "Описание не заполнено"
                    },
                    color = colors.secondaryText,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelMedium,
                )
            }

            Spacer(Modifier.width(8.dp))
            // The chip swaps colors when its calendar is the active filter: active background with
            // surface-colored text instead of surfaceVariant with the title color.
            Surface(
                modifier = Modifier.clickable { onCalendarClick(reminder.calendarId) },
                shape = RoundedCornerShape(8.dp),
                color = if (isCalendarSelected) {
                    colors.bottomBarActive
                } else {
                    colors.surfaceVariant
                },
            ) {
                Text(
                    reminder.calendarTitle,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                    color = if (isCalendarSelected) {
                        colors.surface
                    } else {
                        titleColor
                    },
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}

/**
 * Known advance values get fixed wording; any other value falls back to minutes, e.g. 30 gives "за
 * 30 мин.".
 */
private fun reminderAdvanceLabel(minutes: Int): String = when (minutes) {
    0 -> "без предупреждения"
    15 -> "за 15 минут"
    60 -> "за 1 час"
    1440 -> "за 1 день"
    4320 -> "за 3 дня"
    else -> "за $minutes мин."
}

/**
 * Expects an ISO date such as the one LocalDate.parse accepts and rewrites it as day-month-year;
 * any text that fails to parse is shown unchanged instead of throwing.
 */
private fun formatReminderDateForList(value: String): String =
    runCatching {
        LocalDate.parse(value)
            .format(DateTimeFormatter.ofPattern("dd-MM-yyyy"))
    }.getOrElse { value }

/**
 * Centered message filling the space under the search field, used both for no reminders at all and
 * for an empty search or filter result.
 */
@Composable
private fun EmptyRemindersState(text: String) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = text,
            color = AppChromeTheme.colors.secondaryText,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}
