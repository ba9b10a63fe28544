/*
 * Shows one calendar's note for a day as a card over a dimmed backdrop, with that day's reminders
 * flagged for the note listed in it. The stored text is read once per calendar and date before the
 * card appears. Each edit updates noteText at once and launches a write that is also given
 * lastPersistedText. The same persist step runs on ON_STOP and before closing. Tapping a reminder
 * line opens ReminderEditorOverlay, and its result is saved in the overlay's coroutine scope.
 */
package com.example.calendarapp.core.ui.overlays.notes_overlay

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.models_calendar.BaseCalendar
import com.example.calendarapp.core.ui.reminders.ReminderEditorOverlay
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

// The day's note of a calendar over the main screen: the text is stored as it is typed, when the
// app goes to the background and on close; the day's reminders open in the reminder editor.
@Composable
fun NotesOverlay(
    selectedDate: LocalDate,
    calendar: BaseCalendar,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Both values are keyed by calendar and date, so switching either one starts them empty until
    // the reload finishes.
    val noteText = remember(calendar.id, selectedDate) { mutableStateOf("") }
    val lastPersistedText = remember(calendar.id, selectedDate) { mutableStateOf("") }
    var loaded by remember(calendar.id, selectedDate) { mutableStateOf(false) }
    val editingReminder = remember(calendar.id, selectedDate) { mutableStateOf<CalendarDataStorage.Reminder?>(null) }
    // Collected with an initial null, so the reminder list stays empty until the flow first emits.
    val calendarData by remember { CalendarDataStorage.getCalendarDataFlow(context) }.collectAsState(null)

    // The card shows once the stored note is read, so typing never races the load.
    LaunchedEffect(calendar.id, selectedDate) {
        // first() takes a single snapshot of the stored data. Notes are matched by the ISO
        // yyyy-MM-dd string of the date. A missing calendar or note gives an empty string.
        val stored = CalendarDataStorage.getCalendarDataFlow(context).first().calendars[calendar.id]?.notes
            ?.firstOrNull { it.date == selectedDate.toString() }?.text.orEmpty()
        noteText.value = stored
        lastPersistedText.value = stored
        loaded = true
    }
    // The observer is registered again whenever the lifecycle owner, calendar or date changes, so
    // the pending save always targets the current day.
    DisposableEffect(lifecycleOwner, calendar.id, selectedDate) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                // Saves when the app leaves the foreground, because the overlay may never be
                // closed normally.
                scope.launch { persistLatestNote(context, calendar.id, selectedDate, lastPersistedText, noteText) }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    // Closing waits for the write, so the overlay's scope is not cancelled before the note is saved.
    fun saveAndClose() {
        scope.launch {
            persistLatestNote(context, calendar.id, selectedDate, lastPersistedText, noteText)
            onClose()
        }
    }
    BackHandler { saveAndClose() }

    // Reminders marked for the day note that occur on this day, by time.
    val events = CalendarDataStorage.extractReminders(calendarData?.calendars?.get(calendar.id))
        .filter { it.showInDayNote && CalendarDataStorage.reminderOccursOn(it, selectedDate) }
        .sortedBy { it.time }
        .map { ReminderNoteEvent(it, "${it.time} ${it.title.trim()}") }

    // Tapping the dimmed backdrop saves and closes, the same as the back button.
    Box(modifier = Modifier.fillMaxSize()) {
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(Color.Black.copy(alpha = 0.30f))
                .clickable { saveAndClose() },
        )
        if (loaded) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(start = 12.dp, top = 20.dp, end = 12.dp, bottom = 12.dp),
            ) {
                // The card gets only the reminder texts. A tapped index is mapped back to its
                // reminder, and getOrNull ignores an index the current list no longer has.
                NoteCard(
                    date = selectedDate,
                    text = noteText.value,
                    color = calendar.activeTile,
                    events = events.map { it.text },
                    onChange = { newText ->
                        noteText.value = newText
                        scope.launch { persistEditedText(newText, context, calendar.id, selectedDate, lastPersistedText) }
                    },
                    onClose = { saveAndClose() },
                    onEventClick = { index -> editingReminder.value = events.getOrNull(index)?.reminder },
                )
            }
        }
        // Drawn last, so the editor sits above the note card. Dismissing it clears
        // editingReminder, and the result handler is also given that state.
        editingReminder.value?.let { reminder ->
            ReminderEditorOverlay(
                date = selectedDate,
                reminder = reminder,
                onDismiss = { editingReminder.value = null },
                onResult = { result -> scope.launch { saveReminderResult(context, calendar.id, result, editingReminder) } },
            )
        }
    }
}
