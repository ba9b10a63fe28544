/*
 * Builds the form for creating or editing a calendar. All field values live in one object
 * remembered per calendar and are seeded from the calendar's own fields through casts to the typed
 * calendars, or from fixed defaults. Colour rows open one shared picker dialog that writes into
 * whichever state it was given. The selected function label decides both which section is shown
 * and which type is saved. The save button hands every state to saveCalendar, and the confirmation
 * dialog, shown while f.confirm is true, saves through calendarCreateSaveAction.
 */
package com.example.calendarapp.core.ui.screens.createcalendar

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.data.SchedulesPrefs
import com.example.calendarapp.core.models_calendar.BaseCalendar
import com.example.calendarapp.core.models_calendar.CookingCalendar
import com.example.calendarapp.core.models_calendar.FateCalendar
import com.example.calendarapp.core.models_calendar.FemaleCalendar
import com.example.calendarapp.core.models_calendar.IntimateCalendar
import com.example.calendarapp.core.models_calendar.ScheduleCalendar
import com.example.calendarapp.core.models_calendar.WorkCalendar
import com.example.calendarapp.core.models_calendar.WorkCustomSchedulePart
import com.example.calendarapp.core.models_calendar.work_logic.WorkMoney
import com.example.calendarapp.core.ui.bars.AppTopBar
import com.example.calendarapp.core.ui.components.AppAlertDialog
import com.example.calendarapp.core.ui.screens.createcalendar.icons_picker.IconPickerItemContent
import com.example.calendarapp.core.ui.screens.createcalendar.icons_picker.iconOptions
import com.example.calendarapp.core.ui.screens.createcalendar.theme_picker.ColorPickerSliderPanel
import com.example.calendarapp.core.ui.theme.AppChromeTheme
import kotlinx.coroutines.launch

// Function labels of the form; saveCalendar maps each to its stored type, any other to "main".
private val functionLabels = listOf("Обычный", "Рабочий", "Женский", "Интимный", "Готовка", "Расписание", "Судьба")
/**
 * Chip labels for work schedules. WorkFields turns the selected one into a key with
 * workScheduleKey. The starting label comes from typeSchedule: "dayNight", "free" and "custom" map
 * to their own labels, and anything else maps to Сменный.
 */
private val workScheduleLabels = listOf("Сменный", "День/ночь", "Свободный", "Свой график")

/**
 * The inverse of the label-to-type mapping in newType. Null, "main", "base" and unknown types all
 * show as "Обычный", which maps back to "main", while e.g. "work" becomes "Рабочий" and returns as
 * "work".
 */
private fun functionLabel(type: String?): String = when (type) {
    "work" -> "Рабочий"; "female" -> "Женский"; "intimate" -> "Интимный"; "cooking" -> "Готовка"
    "schedule" -> "Расписание"; "fate" -> "Судьба"; else -> "Обычный"
}

/**
 * parseColor returns a signed Int, so an opaque colour such as "#FDEA09" is negative. toLong keeps
 * that sign, and the mask keeps only the low 32 bits, giving 0xFFFDEA09 as the positive ARGB value
 * that Compose's Color(Long) reads. parseColor throws IllegalArgumentException on text it cannot
 * parse.
 */
private fun argb(hex: String): Long = android.graphics.Color.parseColor(hex).toLong() and 0xFFFFFFFFL

/**
 * Creates a calendar ([calendar] null) or edits one: name, function, icon, tile colours and the
 * section of the chosen function; [onCreated] runs once it is saved.
 */
@Composable
fun CalendarCreateScreen(
    calendar: BaseCalendar?,
    onBack: () -> Unit,
    onCreated: () -> Unit
) {
    BackHandler { onBack() }
    val context = LocalContext.current
    val colors = AppChromeTheme.colors
    val scope = rememberCoroutineScope()
    val isEditMode = calendar != null
    // The base calendar always saves as "base", whatever the chip says, and it hides the function
    // chips and the icon grid.
    val isBaseCalendar = calendar != null && (calendar.id == "base" || calendar.functionType == "base")
    val work = calendar as? WorkCalendar
    val female = calendar as? FemaleCalendar
    val intimate = calendar as? IntimateCalendar
    // Local helpers so that each field starts as its own state. money shows null or zero as an
    // empty field rather than "0".
    fun s(v: String) = mutableStateOf(v)
    fun money(v: Long?) = mutableStateOf(if (v == null || v == 0L) "" else WorkMoney.formatRublesForInput(v))
    // A different calendar object rebuilds every field, while recompositions keep them. Colours
    // are hex strings, and counts and money are text, so fields hold exactly what was typed until
    // save. Cycle and period come from the female calendar first, then the intimate one, and
    // otherwise default to 28 and 5.
    val f = remember(calendar) {
        object {
            val title = s(calendar?.title ?: ""); val titleError = mutableStateOf(false)
            val function = s(functionLabel(calendar?.functionType)); val icon = s(calendar?.iconName ?: "CalendarMonth")
            val active = s(calendar?.activeTile ?: "#FDEA09"); val past = s(calendar?.pastTile ?: "#FFF7D3")
            val empty = s(calendar?.emptyTile ?: "#FFFFFF"); val border = s(calendar?.todayBorder ?: "#818181")
            val cycle = s((female?.cycleLength ?: intimate?.cycleLength ?: 28).toString())
            val period = s((female?.periodLength ?: intimate?.periodLength ?: 5).toString())
            val predicted = s(female?.predictedColor ?: intimate?.predictedColor ?: "#FFC1D3")
            val factual = s(female?.factualColor ?: intimate?.factualColor ?: "#FF5A8C")
            val showPeriods = mutableStateOf(intimate?.showPeriods ?: false); val sex = s(intimate?.sexColor ?: "#E53935")
            val tags = s(intimate?.intimateAspects ?: ""); val tagsHelp = mutableStateOf(false)
            val cooking = s((calendar as? CookingCalendar)?.cookingDayColor ?: "#9C27B0")
            val scheduleDay = s((calendar as? ScheduleCalendar)?.scheduleDayColor ?: "#68B7FF")
            val scheduleIds = mutableStateOf((calendar as? ScheduleCalendar)?.scheduleIds?.toSet() ?: emptySet())
            /**
             * Stored themes "mystical" and "ironic" get their own labels, and any other value
             * shows as Обычный.
             */
            val fate = s(when ((calendar as? FateCalendar)?.fateTheme) { "mystical" -> "Мистический"; "ironic" -> "Ироничный"; else -> "Обычный" })
            val workLabel = s(when (work?.typeSchedule) { "dayNight" -> "День/ночь"; "free" -> "Свободный"; "custom" -> "Свой график"; else -> "Сменный" })
            val workDay = s(work?.workDayColor ?: "#81C784"); val workNight = s(work?.workNightColor ?: "#7986CB")
            val workOff = s(work?.offColor ?: "#FFFFFF"); val workVacation = s(work?.vacationColor ?: "#FFDFA8")
            val days = s((work?.workDaysCount ?: 2).toString()); val nights = s((work?.workNightsCount ?: 2).toString())
            val offDays = s((work?.offDaysCount ?: 2).toString()); val hours = s((work?.defaultShiftHours ?: 8).toString())
            val pay = money(work?.payPerHour); val nightPay = money(work?.nightPayPerHour); val payMode = s(work?.payMode ?: "hourly")
            val dayPayAmount = money(work?.dayPay); val nightPayAmount = money(work?.nightPay); val overtime = money(work?.overtimePayPerHour)
            val pattern = s(work?.customSchedulePattern ?: ""); val patternError = mutableStateOf<String?>(null)
            val parts = mutableStateOf<List<WorkCustomSchedulePart>>(work?.customScheduleParts ?: emptyList())
            val partErrors = mutableStateOf<Set<Int>>(emptySet()); val missingSchedules = mutableStateOf(false)
            val push = mutableStateOf(false); val confirm = mutableStateOf(false); val saveKey = mutableIntStateOf(0)
        }
    }
    // Holds the very MutableState of the colour being edited, so the dialog writes straight into
    // that field. Null means no dialog is open.
    val picking = remember { mutableStateOf<MutableState<String>?>(null) }
    // Starts as an empty list and fills once the stored schedules are read. It reloads only if the
    // context changes.
    val schedules = produceState(emptyList(), context) { value = SchedulesPrefs.getSchedules(context) }
    val scrollState = rememberScrollState()
    val titleFocus = remember { FocusRequester() }
    // Text colours cannot be edited here. They come from the calendar or these defaults and pass
    // unchanged into the save.
    val textColor = argb(calendar?.textActive ?: "#4D4D4D")
    val textColorLight = argb(calendar?.textPast ?: "#B9B4B4")
    // Recomputed on each recomposition from the chip, so switching chips swaps the section below
    // at once. Обычный and any unknown label give "main".
    val newType = if (isBaseCalendar) "base" else when (f.function.value) {
        "Рабочий" -> "work"; "Женский" -> "female"; "Интимный" -> "intimate"; "Готовка" -> "cooking"
        "Расписание" -> "schedule"; "Судьба" -> "fate"; else -> "main"
    }
    // The callback is empty, so a grant or a denial is not acted on here.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // For a female calendar only, the first value of its stored push confirmation setting is
    // loaded into f.push once per calendar id. The produced Unit value is not used.
    if (female != null) {
        produceState(Unit, female.id) { f.push.value = CalendarDataStorage.getPushConfirmSettings(context, female.id).first }
    }

    Column(Modifier.fillMaxSize().background(colors.screenBackground)) {
        AppTopBar(title = if (isEditMode) "Редактирование календаря" else "Новый календарь", onBack = onBack)
        Column(Modifier.fillMaxSize().verticalScroll(scrollState).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Typing clears the title error, so the red outline goes away as soon as the user
            // edits.
            OutlinedTextField(
                value = f.title.value, onValueChange = { f.title.value = it; f.titleError.value = false },
                modifier = Modifier.fillMaxWidth().focusRequester(titleFocus), label = { Text("Название") },
                isError = f.titleError.value, singleLine = true
            )
            if (!isBaseCalendar) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    functionLabels.forEach { label ->
                        FilterChip(selected = f.function.value == label, onClick = { f.function.value = label }, label = { Text(label) })
                    }
                }
                // Built once and then called for each grid cell with the item scope and index. A
                // pick stores the icon id.
                val iconItem = IconPickerItemContent(iconOptions, { f.icon.value = it.id }, f.icon.value, colors)
                // The fixed height is needed because a lazy grid cannot have unbounded height
                // inside the vertically scrolling column.
                LazyVerticalGrid(GridCells.Adaptive(36.dp), Modifier.fillMaxWidth().height(150.dp)) {
                    items(iconOptions.size) { iconItem(this, it) }
                }
            }
            // Each row draws its current hex and points the shared picker at its own state.
            ColorLegendRow(androidx.compose.ui.graphics.Color(argb(f.active.value)), text = "Цвет прошедших дней", onClick = { picking.value = f.active })
            ColorLegendRow(androidx.compose.ui.graphics.Color(argb(f.past.value)), text = "Цвет будущих дней", onClick = { picking.value = f.past })
            ColorLegendRow(androidx.compose.ui.graphics.Color(argb(f.empty.value)), text = "Цвет пустых дней", onClick = { picking.value = f.empty })
            ColorLegendRow(androidx.compose.ui.graphics.Color(argb(f.border.value)), text = "Рамка сегодняшнего дня", onClick = { picking.value = f.border })
            // Only typed functions get an extra section, and "main" and "base" show none.
            // WorkFields receives the states themselves, while the other sections get values plus
            // setter lambdas.
            when (newType) {
                "female" -> FemaleSection(
                    f.cycle.value, { f.cycle.value = it }, f.period.value, { f.period.value = it },
                    f.factual.value, { picking.value = f.factual }, f.predicted.value, { picking.value = f.predicted },
                    f.push.value, { f.push.value = it },
                    {
                        // POST_NOTIFICATIONS is a runtime permission only from API 33. On older
                        // versions, or once it is granted, no request is made.
                        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                        }
                    }
                )
                "intimate" -> IntimateSection(
                    f.sex.value, { picking.value = f.sex }, f.tags.value, { f.tags.value = it }, f.tagsHelp.value, { f.tagsHelp.value = it },
                    f.showPeriods.value, { f.showPeriods.value = it }, f.cycle.value, { f.cycle.value = it }, f.period.value,
                    { f.period.value = it }, f.factual.value, { picking.value = f.factual }, f.predicted.value, { picking.value = f.predicted }
                )
                "cooking" -> CookingSection(f.cooking.value) { picking.value = f.cooking }
                "schedule" -> ScheduleCalendarSection(
                    f.scheduleDay.value, { picking.value = f.scheduleDay }, schedules.value, f.scheduleIds.value,
                    { f.scheduleIds.value = it }, f.missingSchedules.value
                )
                "fate" -> FateSection(f.fate.value, { f.fate.value = it })
                "work" -> WorkFields(f.workLabel, f.days, f.nights, f.offDays, f.hours, f.pay, f.nightPay, f.pattern, f.patternError.value)
            }
            Spacer(Modifier.height(8.dp))
            // saveKey goes up on every press before the call, so each save attempt gives
            // saveCalendar a new value.
            OutlinedButton(
                onClick = {
                    f.saveKey.intValue++
                    saveCalendar(
                        scope, isBaseCalendar, isEditMode, calendar, f.saveKey, f.title, f.titleError, scrollState, titleFocus,
                        f.function, f.workLabel, work, textColor, textColorLight, f.pattern, f.patternError, f.icon, f.active,
                        f.past, f.empty, f.border, f.workDay, f.workNight, f.workOff, f.workVacation, f.hours, f.pay, f.nightPay,
                        f.dayPayAmount, f.nightPayAmount, f.parts, f.partErrors, schedules, f.missingSchedules, f.confirm,
                        context, onCreated, f.cycle, f.period, f.predicted, f.factual, f.showPeriods, f.sex, f.tags, f.cooking,
                        f.scheduleDay, f.scheduleIds, f.fate, f.days, f.nights, f.offDays, f.payMode, f.overtime, f.push
                    )
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text(if (isEditMode) "Сохранить" else "Создать") }
        }
    }

    // Dismissing the dialog or pressing Готово just closes it. The colour has already been written
    // live through state.value.
    picking.value?.let { state ->
        Dialog(onDismissRequest = { picking.value = null }) {
            Surface(color = colors.menuSurface) {
                Column(Modifier.padding(12.dp)) {
                    // pastelMode is off, so the picker starts in its full colour range mode.
                    ColorPickerSliderPanel(selectedColor = state.value, pastelMode = false, onHexChange = { state.value = it })
                    OutlinedButton(onClick = { picking.value = null }, modifier = Modifier.fillMaxWidth()) { Text("Готово") }
                }
            }
        }
    }

    // Changing the function of an existing calendar is saved only once confirmed.
    AppAlertDialog(
        visible = f.confirm.value,
        title = "Сменить функцию календаря?",
        text = "Данные, которые относятся к прежней функции, могут перестать отображаться.",
        confirmText = "Сменить",
        onConfirm = {
            scope.launch {
                // Uses the newType already worked out from the chip, and receives f.confirm along
                // with every field state.
                calendarCreateSaveAction(
                    context, calendar, isBaseCalendar, newType, textColor, textColorLight, onCreated, f.title, f.icon,
                    f.active, f.past, f.empty, f.border, f.cycle, f.period, f.predicted, f.factual, f.showPeriods, f.sex,
                    f.tags, f.cooking, f.scheduleDay, f.scheduleIds, f.fate, f.workLabel, f.workDay, f.workNight, f.workOff,
                    f.workVacation, f.days, f.nights, f.offDays, f.hours, f.pay, f.nightPay, f.payMode, f.dayPayAmount,
                    f.nightPayAmount, f.overtime, f.pattern, f.parts, f.push, f.confirm
                )
            }
        },
        onDismiss = { f.confirm.value = false }
    )
}

// Work schedule: kind, day counts, shift length, pay per hour and, for "Свой график", the pattern.
@Composable
private fun WorkFields(
    label: MutableState<String>, days: MutableState<String>, nights: MutableState<String>, offDays: MutableState<String>,
    hours: MutableState<String>, pay: MutableState<String>, nightPay: MutableState<String>, pattern: MutableState<String>,
    patternError: String?
) {
    // Changing the chip changes label.value, which picks the fields shown below on the next
    // recomposition.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        workScheduleLabels.forEach { l -> FilterChip(selected = label.value == l, onClick = { label.value = l }, label = { Text(l) }) }
    }
    // Local composable helper: one full-width, single-line field bound both ways to the given
    // state.
    @Composable
    fun field(state: MutableState<String>, name: String) =
        OutlinedTextField(state.value, { state.value = it }, Modifier.fillMaxWidth(), label = { Text(name) }, singleLine = true)
    // "custom" shows only the pattern and its error, and "free" shows no counts or hours. Every
    // other key shows days, off days and shift hours, plus nights for "dayNight".
    when (workScheduleKey(label.value)) {
        "custom" -> {
            field(pattern, "Дни по частям, через запятую")
            patternError?.let { Text(it, color = androidx.compose.ui.graphics.Color(0xFFB3261E)) }
        }
        "free" -> Unit
        else -> {
            field(days, "Рабочих дней")
            if (workScheduleKey(label.value) == "dayNight") field(nights, "Ночей")
            field(offDays, "Выходных")
            field(hours, "Часов в смене")
        }
    }
    // Hourly pay is shown for every schedule. Night pay appears only for day/night.
    field(pay, "Оплата за час, ₽")
    if (workScheduleKey(label.value) == "dayNight") field(nightPay, "Оплата за ночной час, ₽")
}
