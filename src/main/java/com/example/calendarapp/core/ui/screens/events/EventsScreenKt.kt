/*
 * Draws the events screen body from state that the caller owns and passes in as MutableState
 * holders, so every tap here only writes to those holders and the caller's recomposition does the
 * rest. The flow runs list row → state change → dialog or overlay: a card tap goes through
 * EditOrViewEventAction, a delete tap sets pendingDeleteEvent, and the view overlay's disable
 * action sets pendingDisableHoliday. Confirmed deletions and holiday disabling run in coroutines
 * on the passed scope. Each of them clears its own pending state when it finishes.
 */
package com.example.calendarapp.core.ui.screens.events

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.calendarapp.core.events.HolidaySettings
import com.example.calendarapp.core.model.CalendarEvent
import com.example.calendarapp.core.ui.components.AppConfirmationDialog
import com.example.calendarapp.core.ui.components.AppDialogTone
import com.example.calendarapp.core.ui.theme.AppChromeColors
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Padded body of the events screen: the empty message, the search field, the event list,
// the confirmation dialogs, the event overlay and the animated overlay.
@Composable
fun EventsContent(
    colors: AppChromeColors,
    events: MutableState<List<CalendarEvent>>,
    searchQuery: MutableState<String>,
    displayedEvents: List<CalendarEvent>,
    listState: LazyListState,
    today: LocalDate,
    selectedType: MutableState<EventType?>,
    pendingDeleteEvent: MutableState<CalendarEvent?>,
    viewEvent: MutableState<CalendarEvent?>,
    editingEvent: MutableState<CalendarEvent?>,
    showDialog: MutableState<Boolean>,
    scope: CoroutineScope,
    context: Context,
    pendingDisableHoliday: MutableState<CalendarEvent?>,
    holidaySettings: com.example.calendarapp.core.events.HolidaySettings,
    paddingValues: PaddingValues
) {
    // The background comes before the padding in the modifier chain, so the screen colour also
    // fills the padded area. The dialogs and overlays further down are later children of this Box,
    // so they are laid over the list.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.screenBackground)
            .padding(paddingValues),
        contentAlignment = Alignment.TopStart
    ) {
        // Пустое состояние — когда вообще нет событий
        if (events.value.isEmpty()) {
            // This branch looks at the full events list, not displayedEvents. With no events at
            // all, the search field is not shown either.
            EmptyCenter("Пока нет событий")
        } else {
            // The Column stacks the search field above a Box weighted to 1f. The list takes all
            // the height the field leaves, and the field stays fixed while the list scrolls.
            Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Поиск
                EventsSearchField(
                    value = searchQuery.value,
                    onValueChange = { searchQuery.value = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                )

                // Сам список
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // Here events exist, but the search or type filter left nothing to show.
                    if (displayedEvents.isEmpty()) {
                        // A search query wins over the type filter. A query of only spaces trims
                        // to empty, so with a type selected it falls through to "Нет событий этого
                        // типа". With neither a query nor a type, the generic message is shown.
                        val msg = if (searchQuery.value.trim().isNotEmpty())
                            "Ничего не найдено"
                        else if (selectedType.value != null)
                            "Нет событий этого типа"
                        else
                            "Пока нет событий"
                        EmptyCenter(msg)
                    } else {
                        LazyColumn(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                            state = listState
                        ) {
                            // The key joins type, start date, end date, title, readOnly and
                            // builtInHolidayId into one string. A row keeps its identity and
                            // scroll position through filtering while these fields stay the same,
                            // and editing any of them produces a new key.
                            items(
                                displayedEvents,
                                key = { e -> "${e.type}-${e.date}-${e.endDate}-${e.title}-${e.readOnly}-${e.builtInHolidayId}" }
                            ) { e ->
                                val w = LocalConfiguration.current.screenWidthDp
                                // Each row gets 5% of the screen width on each side. On a
                                // 400dp-wide screen that is 20dp per side, added to the
                                // LazyColumn's own 12dp horizontal padding.
                                val horizontalInset = (w * 0.05f).dp
                                Row(
                                    Modifier
                                        .fillMaxWidth()
                                        .padding(horizontal = horizontalInset, vertical = 6.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // The card is transparent, has no border and has zero
                                    // elevation, so only the click ripple and the shape show. Each
                                    // item remembers its own interaction source. The click handler
                                    // is built from this event and the view, edit and dialog
                                    // states.
                                    Card(
                                        modifier = Modifier
                                            .weight(1f)
                                            .clickable(
                                                interactionSource = remember { MutableInteractionSource() },
                                                indication = LocalIndication.current,
                                                onClick = EditOrViewEventAction(e, viewEvent, editingEvent, showDialog)
                                            ),
                                        shape = RoundedCornerShape(20.dp),
                                        colors = CardDefaults.cardColors(containerColor = Color.Transparent),
                                        border = null,
                                        elevation = CardDefaults.cardElevation(0.dp)
                                    ) {
                                        Row(
                                            Modifier.padding(12.dp),
                                            verticalAlignment = Alignment.Top
                                        ) {
                                            // Drawn with active = false, so list rows use the
                                            // indicator's inactive look. A tap on it filters the
                                            // list by this event's type (again: all types).
                                            Box(Modifier.clickable { FilterToggleAction(selectedType)(e.type) }) {
                                                EventIndicator(e, today, 18.dp, active = false)
                                            }
                                            Spacer(Modifier.width(12.dp))
                                            Column(Modifier.weight(1f)) {
                                                // The date range comes first in small secondary
                                                // text, with the bold title below it.
                                                Text(
                                                    formatDateRange(e),
                                                    fontSize = 13.sp,
                                                    color = AppIosTextSecondary
                                                )
                                                Text(
                                                    e.title,
                                                    fontSize = 18.sp,
                                                    color = AppIosTextPrimary,
                                                    fontWeight = FontWeight.ExtraBold,
                                                    modifier = Modifier.padding(top = 2.dp)
                                                )
                                                // isNullOrBlank also lets the compiler treat e.note
                                                // as non-null inside the block, so a note that is
                                                // null, empty or only whitespace adds no line.
                                                if (!e.note.isNullOrBlank()) {
                                                    Text(
                                                        e.note, fontSize = 14.sp, color = AppIosTextSecondary,
                                                        modifier = Modifier.padding(top = 4.dp)
                                                    )
                                                }
                                            }
                                        }
                                    }
                                    // Only user events that are editable and not holidays get a
                                    // delete button. For other rows the weighted card takes the
                                    // whole row width.
                                    if (!e.readOnly && e.type != EventType.HOLIDAY) {
                                        Spacer(Modifier.width(8.dp))
                                        DeleteCircleButton(size = 44.dp, iconSizeScale = 0.4f) {
                                            // The tap only marks the event. Nothing is removed
                                            // until the dialog below is confirmed.
                                            pendingDeleteEvent.value = e
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Диалог удаления
        val toDelete = pendingDeleteEvent.value
        // toDelete is read once from state, so the dialog text and the confirm lambda both refer
        // to the same event even if pendingDeleteEvent changes later.
        if (toDelete != null) {
            AppConfirmationDialog(
                title = "Удалить событие?",
                text = formatDateRange(toDelete) + " — " + toDelete.title,
                confirmText = "Удалить",
                dismissText = "Отмена",
                tone = AppDialogTone.Destructive,
                onConfirm = {
                    scope.launch {
                        // Removal runs in the coroutine; deleteEvent drops the exact event from
                        // the list and only then closes the dialog, so it stays visible while
                        // removal is in progress.
                        deleteEvent(toDelete, context, events, pendingDeleteEvent)
                    }
                },
                onDismiss = { pendingDeleteEvent.value = null }
            )
        }

        // The event comes from the view overlay's disable action. The dialog stays open as long as
        // the value is non-null.
        val disable = pendingDisableHoliday.value
        if (disable != null) {
            // This dialog passes no tone, unlike the delete dialog's Destructive, so it uses
            // AppConfirmationDialog's default.
            AppConfirmationDialog(
                title = "Выключить праздник?",
                text = "Включить его можно будет в настройках событий.",
                confirmText = "Выключить",
                dismissText = "Отмена",
                onConfirm = {
                    if (disable.builtInHolidayId == null) {
                        // An event without a built-in holiday id has nothing to switch off, so
                        // confirming only closes the dialog.
                        pendingDisableHoliday.value = null
                        // The labelled return leaves only the onConfirm lambda, so no coroutine is
                        // started.
                        return@AppConfirmationDialog
                    }
                    scope.launch {
                        // The holiday's override is set to false, widgets refresh and the list
                        // reloads. The view overlay is closed together with the dialog, since it
                        // showed the holiday that was just disabled.
                        disableBuiltInEvent(
                            context, disable, scope, holidaySettings, today, events,
                            pendingDisableHoliday, viewEvent
                        )
                    }
                },
                onDismiss = { pendingDisableHoliday.value = null }
            )
        }

        // Просмотр события
        val ve = viewEvent.value
        // The overlay stays visible while viewEvent holds an event. Closing it only clears that
        // state. Disabling hands the same event to pendingDisableHoliday, which opens the
        // confirmation dialog above.
        if (ve != null) {
            EventViewOverlay(
                event = ve,
                onClose = { viewEvent.value = null },
                onDisable = { pendingDisableHoliday.value = ve }
            )
        }

        // Анимированный оверлей
        AnimatedVisibility(
            visible = showDialog.value,
            enter = fadeIn(animationSpec = tween(120)),
            exit = fadeOut(animationSpec = tween(90))
        ) {
            // The overlay fades in over 120 ms and out over 90 ms, driven only by showDialog. It
            // gets the editing state, the pending-delete state and the event list, so it can
            // change the same data as the list.
            eventsScreenOverlayContent(scope, context, holidaySettings, today, editingEvent, showDialog, pendingDeleteEvent, events)
        }
    }
}
