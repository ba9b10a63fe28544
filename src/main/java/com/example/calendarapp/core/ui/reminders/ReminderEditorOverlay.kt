/*
 * Builds the reminder editor: an overlay that dims the screen and hosts ReminderEditorContent,
 * plus the field form itself and its small chip, checkbox and date-step helpers. The form seeds
 * its local state from the given reminder, or from defaults and the host date for a new one, and
 * re-seeds when a different reminder object is passed. Its save routine checks the title and time,
 * resolves the chosen date and hands a copy of the reminder to the caller as a
 * ReminderEditorResult. Saving runs from the form's own button or whenever the host raises
 * commitFromAboveTick. displayDateTime and repeatLabel give list text for stored reminders.
 */
package com.example.calendarapp.core.ui.reminders

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.data.CalendarDataStorage.ReminderRepeatMode
import com.example.calendarapp.core.ui.theme.AppChromeTheme
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/**
 * Display format only; save() writes dates with LocalDate.toString(), so a date is stored as
 * "2025-03-07" but shown as "07-03-2025".
 */
private val reminderDateFormatter = DateTimeFormatter.ofPattern("dd-MM-yyyy")
/**
 * Minutes-in-advance chips in display order; a stored value not in this list, such as 10, leaves
 * every advance chip unselected.
 */
private val reminderAdvanceOptions = listOf(0, 5, 15, 30, 60)

/** Start date and time as shown in lists, e.g. "07-03-2025 09:00". */
fun CalendarDataStorage.Reminder.displayDateTime(): String =
    (CalendarDataStorage.reminderStartLocalDate(this)?.format(reminderDateFormatter) ?: initialDate) + " " + time

/**
 * The stored repeatMode goes through ReminderRepeatMode.fromStorage first, so the label comes from
 * an enum entry rather than the raw stored value.
 */
fun CalendarDataStorage.Reminder.repeatLabel(): String = repeatModeLabel(ReminderRepeatMode.fromStorage(repeatMode))

/**
 * The when covers every ReminderRepeatMode entry, so a new mode will not compile until it gets a
 * label here; the editor's repeat chips reuse these labels in entries order.
 */
private fun repeatModeLabel(mode: ReminderRepeatMode): String = when (mode) {
    ReminderRepeatMode.NONE -> "однократно"
    ReminderRepeatMode.DAILY -> "ежедневно"
    ReminderRepeatMode.WEEKLY -> "еженедельно"
    ReminderRepeatMode.MONTHLY -> "ежемесячно"
    ReminderRepeatMode.YEARLY -> "ежегодно"
}

/** Full-screen editor over a dim layer: a new reminder when [reminder] is null, else that one edited. */
@Composable
fun ReminderEditorOverlay(
    date: LocalDate,
    reminder: CalendarDataStorage.Reminder?,
    onDismiss: () -> Unit,
    onResult: (ReminderEditorResult) -> Unit,
) {
    // System back closes the editor without saving, the same as a scrim tap or the cancel button.
    BackHandler { onDismiss() }
    // The scrim is clickable with no indication, so a tap outside the card dismisses without a
    // ripple.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.45f))
            .clickable(remember { MutableInteractionSource() }, null) { onDismiss() },
        contentAlignment = Alignment.Center
    ) {
        // The empty clickable consumes taps on the card so they never reach the scrim's dismiss
        // handler; the padding before it leaves a 16dp margin outside the tappable card, and the
        // padding after it gives 16dp inside.
        Box(
            modifier = Modifier
                .padding(16.dp)
                .background(AppChromeTheme.colors.menuSurface, RoundedCornerShape(10.dp))
                .clickable(remember { MutableInteractionSource() }, null) {}
                .padding(16.dp)
        ) {
            // The editor content does not scroll itself, so a host card may put it in its own scroll.
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // onResult is passed straight through as onSave, so the overlay does not close
                // itself after a save; the caller decides that.
                ReminderEditorContent(date = date, reminder = reminder, onSave = onResult)
                TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) { Text("Отмена") }
            }
        }
    }
}

/**
 * The reminder fields. Saving goes through the own button when [saveActionEnabled], or whenever
 * [commitFromAboveTick] grows (a save button of the host card).
 */
@Composable
fun ReminderEditorContent(
    date: LocalDate,
    reminder: CalendarDataStorage.Reminder?,
    onSave: (ReminderEditorResult) -> Unit,
    saveActionEnabled: Boolean = true,
    commitFromAboveTick: Int = 0,
) {
    val colors = AppChromeTheme.colors
    // An existing reminder starts from its own start date, with the host date used when
    // reminderStartLocalDate gives null; a new reminder starts on the host date.
    val startDate = reminder?.let { CalendarDataStorage.reminderStartLocalDate(it) } ?: date
    // Every field state is keyed on reminder, so passing another reminder object re-seeds the
    // whole form and drops unsaved edits.
    var title by remember(reminder) { mutableStateOf(reminder?.title.orEmpty()) }
    var description by remember(reminder) { mutableStateOf(reminder?.description.orEmpty()) }
    // The initial date chip compares the start date with today: today's date selects TODAY,
    // tomorrow's selects TOMORROW, and any other date selects EXACT.
    var dateMode by remember(reminder) {
        mutableStateOf(
            when (startDate) {
                LocalDate.now() -> ReminderDateQuickMode.TODAY
                LocalDate.now().plusDays(1) -> ReminderDateQuickMode.TOMORROW
                else -> ReminderDateQuickMode.EXACT
            }
        )
    }
    // Also keyed on date, so a new host date resets only the exact date and leaves the other
    // fields as edited.
    var exactDate by remember(reminder, date) { mutableStateOf(startDate) }
    // New reminders default to "09:00", which also makes the NINE time chip the initial selection.
    var timeText by remember(reminder) { mutableStateOf(reminder?.time ?: "09:00") }
    var repeatMode by remember(reminder) { mutableStateOf(ReminderRepeatMode.fromStorage(reminder?.repeatMode)) }
    // New reminders start with no advance, enabled, and shown in the day note and on the tile.
    var advanceMinutes by remember(reminder) { mutableStateOf(reminder?.advanceMinutes ?: 0) }
    var enabled by remember(reminder) { mutableStateOf(reminder?.enabled ?: true) }
    var showInDayNote by remember(reminder) { mutableStateOf(reminder?.showInDayNote ?: true) }
    var showOnTile by remember(reminder) { mutableStateOf(reminder?.showOnTile ?: true) }

    // Parses H:M loosely: "9:5" gives 09:05 and "09:00:30" keeps 09:00, while "9", "25:00" or "9 :
    // 05" throw inside runCatching and give null, which disables saving and marks the time field
    // as an error.
    val parsedTime = runCatching {
        val parts = timeText.trim().split(":")
        LocalTime.of(parts[0].toInt(), parts[1].toInt())
    }.getOrNull()
    // Saving needs a non-blank title and a parsable time; the description may be empty.
    val canSave = title.isNotBlank() && parsedTime != null

    // TODAY and TOMORROW are resolved against the clock at save time, not when the chip was
    // picked, so an edit left open on TOMORROW and saved a day later stores the later day's
    // tomorrow.
    fun save() {
        if (!canSave || parsedTime == null) return
        val chosenDate = when (dateMode) {
            ReminderDateQuickMode.TODAY -> LocalDate.now()
            ReminderDateQuickMode.TOMORROW -> LocalDate.now().plusDays(1)
            ReminderDateQuickMode.EXACT -> exactDate
        }
        // copy keeps every field not listed below, taken from the edited reminder or from a
        // default Reminder() for a new one.
        val base = reminder ?: CalendarDataStorage.Reminder()
        onSave(
            ReminderEditorResult(
                base.copy(
                    title = title.trim(),
                    description = description.trim(),
                    initialDate = chosenDate.toString(),
                    time = "%02d:%02d".format(parsedTime.hour, parsedTime.minute),
                    repeatMode = repeatMode.storageValue,
                    advanceMinutes = advanceMinutes,
                    enabled = enabled,
                    showInDayNote = showInDayNote,
                    showOnTile = showOnTile,
                )
            )
        )
    }

    // Keyed on the tick, so each change reruns the effect and saves the values of that
    // composition; the initial 0 is skipped, so mounting alone never saves, and a save that fails
    // validation returns without notice.
    LaunchedEffect(commitFromAboveTick) {
        if (commitFromAboveTick > 0) save()
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), label = { Text("Название") }, singleLine = true)
        OutlinedTextField(description, { description = it }, Modifier.fillMaxWidth(), label = { Text("Описание") })
        // The date chips only switch the mode; the actual date is computed in save().
        ChipRow(
            listOf(ReminderDateQuickMode.TODAY to "Сегодня", ReminderDateQuickMode.TOMORROW to "Завтра", ReminderDateQuickMode.EXACT to "Дата"),
            dateMode
        ) { dateMode = it }
        // The picker shows only in EXACT mode, but exactDate survives switching away, so returning
        // to EXACT shows the last picked date.
        if (dateMode == ReminderDateQuickMode.EXACT) {
            DateOnlyWheelPicker(date = exactDate, onDateChange = { exactDate = it }, modifier = Modifier.fillMaxWidth())
        }
        val quickTimes = listOf(ReminderTimeQuickMode.NINE to "09:00", ReminderTimeQuickMode.FOURTEEN to "14:00", ReminderTimeQuickMode.EIGHTEEN to "18:00")
        // The time chip starts on the quick time whose text equals timeText exactly: "14:00" picks
        // FOURTEEN, while "14:0" falls back to EXACT.
        var timeMode by remember(reminder) { mutableStateOf(quickTimes.firstOrNull { it.second == timeText }?.first ?: ReminderTimeQuickMode.EXACT) }
        // Picking a quick chip overwrites timeText; picking EXACT keeps the current text and
        // reveals the field for editing.
        ChipRow(quickTimes + (ReminderTimeQuickMode.EXACT to "Точно"), timeMode) { mode ->
            timeMode = mode
            quickTimes.firstOrNull { it.first == mode }?.let { timeText = it.second }
        }
        if (timeMode == ReminderTimeQuickMode.EXACT) {
            OutlinedTextField(
                timeText, { timeText = it }, Modifier.fillMaxWidth(),
                label = { Text("Время (ЧЧ:ММ)") }, singleLine = true, isError = parsedTime == null
            )
        }
        Text("Повтор", color = colors.primaryText, fontSize = 14.sp)
        // One chip per ReminderRepeatMode entry, labelled through repeatModeLabel.
        ChipRow(ReminderRepeatMode.entries.map { it to repeatModeLabel(it) }, repeatMode) { repeatMode = it }
        Text("Заранее, мин", color = colors.primaryText, fontSize = 14.sp)
        // Chip labels are the plain minute numbers, such as "15".
        ChipRow(reminderAdvanceOptions.map { it to it.toString() }, advanceMinutes) { advanceMinutes = it }
        CheckRow("Включено", enabled) { enabled = it }
        CheckRow("Показывать в заметке дня", showInDayNote) { showInDayNote = it }
        CheckRow("Значок на дне", showOnTile) { showOnTile = it }
        // The own button appears only when saveActionEnabled; a host card that hides it must drive
        // saving through commitFromAboveTick.
        if (saveActionEnabled) {
            Button(onClick = { save() }, enabled = canSave, modifier = Modifier.fillMaxWidth()) { Text("Сохранить") }
        }
    }
}

/**
 * A chip is marked by equality with selected, and FlowRow wraps chips onto more lines when they do
 * not fit the width.
 */
@Composable
private fun <T> ChipRow(options: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        options.forEach { (value, label) ->
            FilterChip(selected = value == selected, onClick = { onSelect(value) }, label = { Text(label, fontSize = 12.sp) })
        }
    }
}

/**
 * The row toggles by passing !checked, and the Checkbox reports its own new value, so both paths
 * give the same result.
 */
@Composable
private fun CheckRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.clickable { onChange(!checked) }) {
        Checkbox(checked = checked, onCheckedChange = onChange)
        Text(label, color = AppChromeTheme.colors.primaryText, fontSize = 14.sp)
    }
}

/** Day, month and year columns, each turned one step up or down; the day is kept within the month. */
@Composable
fun DateOnlyWheelPicker(
    date: LocalDate,
    onDateChange: (LocalDate) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Each step only calls onDateChange, so the caller must feed the new value back as date. Day
    // steps roll over months: ▼ on 31-01-2025 gives 01-02-2025. Month and year steps clamp the
    // day: 31-01-2025 with month ▼ gives 28-02-2025, and 29-02-2024 with year ▼ gives 28-02-2025.
    Row(modifier = modifier, horizontalArrangement = Arrangement.SpaceEvenly) {
        WheelColumn("%02d".format(date.dayOfMonth), { onDateChange(date.minusDays(1)) }, { onDateChange(date.plusDays(1)) })
        WheelColumn("%02d".format(date.monthValue), { onDateChange(date.minusMonths(1)) }, { onDateChange(date.plusMonths(1)) })
        WheelColumn(date.year.toString(), { onDateChange(date.minusYears(1)) }, { onDateChange(date.plusYears(1)) })
    }
}

@Composable
private fun WheelColumn(value: String, onPrevious: () -> Unit, onNext: () -> Unit) {
    val colors = AppChromeTheme.colors
    // ▲ calls onPrevious for an earlier date, and ▼ calls onNext for a later one.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        TextButton(onClick = onPrevious) { Text("▲", color = colors.secondaryText) }
        Text(value, color = colors.primaryText, fontSize = 18.sp)
        TextButton(onClick = onNext) { Text("▼", color = colors.secondaryText) }
    }
}
