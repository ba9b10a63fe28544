/*
 * Shows a full-screen dimmed overlay for one selected date and chooses a day-action card from the
 * calendar's functionType string. DayActionOverlay holds per-date state: intimate act groups,
 * reminder editor visibility and work card expansion. Each is keyed on calendar id and date, so it
 * resets when either changes. For intimate calendars it loads stored acts on entry and filters
 * them to the calendar's aspects. It writes them back before closing on back press, background tap
 * or the card's close. Most cards sit in DayActionCardWithReminderButton, whose corner button
 * opens ReminderEditorOverlay on top.
 */
package com.example.calendarapp.core.ui.overlays

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.calendarapp.MainActivity
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.models_calendar.BaseCalendar
import com.example.calendarapp.core.models_calendar.FateCalendar
import com.example.calendarapp.core.models_calendar.IntimateCalendar
import com.example.calendarapp.core.models_calendar.ScheduleCalendar
import com.example.calendarapp.core.ui.overlays.day_actions.BaseDayActionCard
import com.example.calendarapp.core.ui.overlays.day_actions.CookingDayActionCard
import com.example.calendarapp.core.ui.overlays.day_actions.FateDayActionCard
import com.example.calendarapp.core.ui.overlays.day_actions.FemaleDayActionCard
import com.example.calendarapp.core.ui.overlays.day_actions.IntimateDayActionCard
import com.example.calendarapp.core.ui.overlays.day_actions.MainDayActionCard
import com.example.calendarapp.core.ui.overlays.day_actions.ScheduleManagementDayActionCard
import com.example.calendarapp.core.ui.overlays.day_actions.UnknownDayActionCard
import com.example.calendarapp.core.ui.overlays.day_actions.WorkDayActionCard
import com.example.calendarapp.core.ui.reminders.ReminderEditorOverlay
import com.example.calendarapp.core.ui.reminders.ReminderEditorResult
import com.example.calendarapp.core.ui.theme.AppChromeTheme
import kotlinx.coroutines.launch
import java.time.LocalDate

@Composable
fun DayActionOverlay(
    selectedDate: LocalDate,
    calendar: BaseCalendar,
    onOpenSubscription: () -> Unit,
    onClose: () -> Unit,
) {
    // The context is used for storage calls, and it is cast to MainActivity to ask for reminder
    // permissions.
    val context = LocalContext.current
    // Saves are launched in this composition-bound scope, so a save still running is cancelled if
    // the overlay leaves composition.
    val scope = rememberCoroutineScope()
    val currentCalendar = calendar
    val isIntimateCalendar = currentCalendar is IntimateCalendar
    // Starts with one empty group, so the intimate card always has at least one act group to edit
    // before stored data loads, or when none exists.
    var intimateSelectedActs by remember(currentCalendar.id, selectedDate) {
        mutableStateOf<List<Set<String>>>(listOf(mutableSetOf()))
    }
    // The state object is kept as well as the delegated var, because it is handed to
    // upsertEditedReminderAndSchedule so that function can change the editor's visibility.
    val showReminderEditorState = remember(currentCalendar.id, selectedDate) {
        mutableStateOf(false)
    }
    var showReminderEditor by showReminderEditorState
    // Set from WorkDayActionCard's vacation dialog visibility and used only to hide the reminder
    // corner button while that dialog is shown.
    var workCardExpanded by remember(currentCalendar.id, selectedDate) {
        mutableStateOf(false)
    }

    // Reruns whenever the calendar or date changes, and replaces intimateSelectedActs with the
    // stored groups for the new key.
    LaunchedEffect(isIntimateCalendar, currentCalendar.id, selectedDate) {
        if (currentCalendar !is IntimateCalendar) return@LaunchedEffect
        val existing = CalendarDataStorage.getIntimateActsForDate(context, currentCalendar.id, selectedDate)
        // The aspects are a comma-separated string: " a, b,,c " becomes {a, b, c}. An empty set
        // means no filtering by aspect.
        val aspectSet = currentCalendar.intimateAspects
            .split(",")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .toSet()
        // Trims each act, drops blanks and acts outside aspectSet, then drops groups left empty.
        // For example, [[" a ", "x"], [" "]] with aspects {a, b} becomes [[a]].
        val filtered = existing.map { set ->
            set.map { it.trim() }
                .filter { it.isNotEmpty() && (aspectSet.isEmpty() || aspectSet.contains(it)) }
                .toMutableSet()
        }.filter { it.isNotEmpty() }
        // Falls back to a single empty group, matching the initial state, so the card never
        // receives an empty list.
        intimateSelectedActs = if (filtered.isEmpty()) listOf(mutableSetOf()) else filtered
    }

    // For intimate calendars, onClose runs inside the coroutine after the write, so the overlay
    // closes only once saving finishes. Every other calendar closes at once.
    fun saveIntimateActsAndClose() {
        (currentCalendar as? IntimateCalendar)?.let { intimateCalendar ->
            scope.launch {
                val aspectSet = intimateCalendar.intimateAspects
                    .split(",")
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                    .toSet()
                // Uses the same cleaning as the load step, but with no empty-group fallback. If
                // every group ends up empty, an empty list is stored for the date.
                val cleaned = intimateSelectedActs.map { set ->
                    set.map { it.trim() }
                        .filter { it.isNotEmpty() && (aspectSet.isEmpty() || aspectSet.contains(it)) }
                }.filter { it.isNotEmpty() }
                CalendarDataStorage.setIntimateActsForDate(
                    context = context,
                    calendarId = intimateCalendar.id,
                    date = selectedDate,
                    values = cleaned,
                )
                onClose()
            }
        } ?: onClose()
    }

    // The system back gesture follows the same path as a background tap, so intimate edits are
    // saved either way.
    BackHandler {
        if (isIntimateCalendar) {
            saveIntimateActsAndClose()
        } else {
            onClose()
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // Drawn first, so the card is drawn above it. A tap outside the card lands here and closes
        // the overlay, saving intimate acts first.
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(overlayDimColor)
                .clickable {
                    if (isIntimateCalendar) {
                        saveIntimateActsAndClose()
                    } else {
                        onClose()
                    }
                },
        )
        // Unrecognised functionType strings fall to the else branch. Branches that need a concrete
        // calendar type show UnknownDayActionCard when the cast fails.
        when (currentCalendar.functionType) {
            "base" -> {
                // The base card is pinned to the top with its own padding, with no reminder-button
                // wrapper.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(start = 12.dp, top = 20.dp, end = 12.dp, bottom = 12.dp),
                ) {
                    BaseDayActionCard(
                        date = selectedDate,
                        onClose = onClose,
                        onSaveBirthday = { eventDate: LocalDate, name: String ->
                            scope.launch {
                                // The save runs in the overlay scope, and onClose is passed along
                                // so the helper can close the overlay itself.
                                setBirthdayAndClose(context, currentCalendar, eventDate, name, onClose)
                            }
                        },
                        onSaveHoliday = { eventDate: LocalDate, title: String ->
                            scope.launch {
                                setHolidayAndClose(context, currentCalendar, eventDate, title, onClose)
                            }
                        },
                        onSaveReminder = { reminder: CalendarDataStorage.Reminder ->
                            val hostActivity = context as? MainActivity
                            hostActivity?.requestReminderPermissionsIfNeeded()
                            scope.launch {
                                // Permissions are requested before the save is launched, and only
                                // when the context really is MainActivity. Otherwise the reminder
                                // is still saved.
                                upsertReminderAndSchedule(context, currentCalendar, reminder, onClose)
                            }
                        },
                    )
                }
            }
            "intimate" -> {
                val intimateCalendarForCard = (currentCalendar as? IntimateCalendar)
                // Here and in every branch except work, showReminderButton is false, so the
                // wrapper only adds padding.
                DayActionCardWithReminderButton(
                    modifier = Modifier.align(Alignment.Center),
                    showReminderButton = false,
                    onReminderClick = { showReminderEditor = true },
                ) {
                    if (intimateCalendarForCard != null) {
                        // Acts live in overlay state and come back through onActsChange, so a
                        // background tap or back press saves the latest edits. The card's own
                        // close goes through the same save.
                        IntimateDayActionCard(
                            selectedDate = selectedDate,
                            calendar = intimateCalendarForCard,
                            acts = intimateSelectedActs,
                            onActsChange = { intimateSelectedActs = it },
                            context = context,
                            scope = scope,
                            onClose = { saveIntimateActsAndClose() },
                        )
                    } else {
                        // Reached when functionType says "intimate" but the calendar object is not
                        // an IntimateCalendar.
                        UnknownDayActionCard(onClose = onClose)
                    }
                }
            }
            "cooking" -> {
                DayActionCardWithReminderButton(
                    modifier = Modifier.align(Alignment.Center),
                    showReminderButton = false,
                    onReminderClick = { showReminderEditor = true },
                ) {
                    CookingDayActionCard(
                        selectedDate = selectedDate,
                        calendarId = currentCalendar.id,
                        onClose = onClose,
                    )
                }
            }
            "fate" -> {
                // The safe cast decides between the fate card and the unknown-card fallback below.
                val fateCalendar = (currentCalendar as? FateCalendar)
                DayActionCardWithReminderButton(
                    modifier = Modifier.align(Alignment.Center),
                    showReminderButton = false,
                    onReminderClick = { showReminderEditor = true },
                ) {
                    if (fateCalendar != null) {
                        FateDayActionCard(
                            selectedDate = selectedDate,
                            calendar = fateCalendar,
                            onOpenSubscription = onOpenSubscription,
                            onClose = onClose,
                        )
                    } else {
                        UnknownDayActionCard(onClose = onClose)
                    }
                }
            }
            "work" -> {
                // The only branch where the corner button can show: it is visible while
                // workCardExpanded is false, that is, while the vacation dialog is hidden.
                DayActionCardWithReminderButton(
                    modifier = Modifier.align(Alignment.Center),
                    showReminderButton = !workCardExpanded,
                    onReminderClick = { showReminderEditor = true },
                ) {
                    WorkDayActionCard(
                        selectedDate = selectedDate,
                        calendar = currentCalendar,
                        context = context,
                        scope = scope,
                        onVacationDialogVisibleChange = { workCardExpanded = it },
                        onClose = onClose,
                    )
                }
            }
            "female" -> {
                DayActionCardWithReminderButton(
                    modifier = Modifier.align(Alignment.Center),
                    showReminderButton = false,
                    onReminderClick = { showReminderEditor = true },
                ) {
                    FemaleDayActionCard(
                        selectedDate = selectedDate,
                        calendar = currentCalendar,
                        context = context,
                        scope = scope,
                        onClose = onClose,
                    )
                }
            }
            "main" -> {
                DayActionCardWithReminderButton(
                    modifier = Modifier.align(Alignment.Center),
                    showReminderButton = false,
                    onReminderClick = { showReminderEditor = true },
                ) {
                    MainDayActionCard(onClose = onClose)
                }
            }
            "schedule" -> {
                // Schedule is not wrapped in DayActionCardWithReminderButton, so it has no corner
                // button and uses its own padding.
                val scheduleCalendar = (currentCalendar as? ScheduleCalendar)
                Box(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(horizontal = 12.dp, vertical = 24.dp)
                        // Swallows taps so they don't reach the dimmed background.
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                        ) {},
                ) {
                    if (scheduleCalendar != null) {
                        ScheduleManagementDayActionCard(
                            selectedDate = selectedDate,
                            calendar = scheduleCalendar,
                            onClose = onClose,
                        )
                    } else {
                        // Reached when functionType is "schedule" but the calendar is not a
                        // ScheduleCalendar.
                        UnknownDayActionCard(onClose = onClose)
                    }
                }
            }
            else -> {
                DayActionCardWithReminderButton(
                    modifier = Modifier.align(Alignment.Center),
                    showReminderButton = false,
                    onReminderClick = { showReminderEditor = true },
                ) {
                    UnknownDayActionCard(onClose = onClose)
                }
            }
        }

        // Declared last in the outer Box, so the editor draws above the card and the dim layer.
        if (showReminderEditor) {
            ReminderEditorOverlay(
                date = selectedDate,
                reminder = null,
                onDismiss = { showReminderEditor = false },
                onResult = { result: ReminderEditorResult ->
                    val hostActivity = context as? MainActivity
                    hostActivity?.requestReminderPermissionsIfNeeded()
                    scope.launch {
                        // The state holder is passed in so the helper can hide the editor. onClose
                        // is passed so it can close the whole overlay.
                        upsertEditedReminderAndSchedule(context, currentCalendar, result, onClose, showReminderEditorState)
                    }
                },
            )
        }
    }

}

/**
 * Pads the card by 12dp and draws content first, so the optional corner button is placed over the
 * card's top-start corner.
 */
@Composable
private fun DayActionCardWithReminderButton(
    modifier: Modifier = Modifier,
    showReminderButton: Boolean = true,
    onReminderClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    Box(modifier = modifier.padding(horizontal = 12.dp, vertical = 12.dp)) {
        content()
        if (showReminderButton) {
            ReminderCornerButton(
                onClick = onReminderClick,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(10.dp),
            )
        }
    }
}

/**
 * A 26dp circular tappable surface with no child content. Its fill, tint and 1dp border come from
 * the current AppChromeTheme colors.
 */
@Composable
private fun ReminderCornerButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val chrome = AppChromeTheme.colors
    val surfaceColor = chrome.menuSurface
    val accentColor = chrome.iconTint
    Surface(
        modifier = modifier
            .size(26.dp)
            .clickable(onClick = onClick),
        shape = CircleShape,
        color = surfaceColor,
        contentColor = accentColor,
        shadowElevation = 2.dp,
        border = BorderStroke(1.dp, chrome.cardBorder),
    ) {
    }
}

/**
 * Black at 30% opacity, so the calendar beneath stays visible behind the overlay.
 */
private val overlayDimColor = Color.Black.copy(alpha = 0.30f)
