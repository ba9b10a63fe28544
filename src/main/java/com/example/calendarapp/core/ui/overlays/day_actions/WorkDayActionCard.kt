/*
 * Builds the per-day editor of a work calendar. WorkDayActionCard reads the calendar's stored
 * entry from the CalendarDataStorage flow and decodes its per-day override maps and vacations.
 * From these it derives the shift type, the default hours and an income preview for the selected
 * date, and a LaunchedEffect loads that day's saved values into mutable states. The state holders
 * themselves go to WorkDayActionCardContent along with the scope; the internal onXxx handlers
 * below write a new value into a passed state first, then launch the matching storage call on that
 * scope, so the card redraws before the write finishes. A pending rebuild mode or the vacation
 * flag puts a confirmation dialog or WorkVacationDialog over the card, and the rest of the file
 * holds segmented buttons, counters, shape, colour and vacation date helpers and one-line state
 * readers and writers.
 */
package com.example.calendarapp.core.ui.overlays.day_actions

import android.content.Context
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.example.calendarapp.core.data.CalendarDataStorage
import com.example.calendarapp.core.models_calendar.BaseCalendar
import com.example.calendarapp.core.models_calendar.WorkCalendar
import com.example.calendarapp.core.models_calendar.WorkCustomSchedulePart
import com.example.calendarapp.core.models_calendar.work_logic.WorkCustomScheduleCalculator
import com.example.calendarapp.core.models_calendar.work_logic.WorkMoney
import com.example.calendarapp.core.models_calendar.work_logic.WorkMonthlyPayCalculator
import com.example.calendarapp.core.models_calendar.work_logic.WorkPayCalculator
import com.example.calendarapp.core.models_calendar.work_logic.WorkScheduleCalculator
import com.example.calendarapp.core.models_calendar.work_logic.WorkVacationCalculator
import com.example.calendarapp.core.ui.components.AppConfirmationDialog
import com.example.calendarapp.core.ui.theme.AppChromeTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import androidx.compose.runtime.MutableState
import com.example.calendarapp.core.models_calendar.WorkVacationEntry
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.calendarapp.core.ui.components.AppDialogTone
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.calendarapp.core.ui.theme.AppChromeColors
import java.util.UUID
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.ui.graphics.vector.ImageVector
import com.example.calendarapp.core.ui.reminders.DateOnlyWheelPicker
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import com.example.calendarapp.core.models_calendar.work_logic.WorkScheduleCalculator.ShiftType
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.luminance

/**
 * Card with the work-schedule actions for [selectedDate]: shift type, hours, overtime,
 * extra income and expense, plus the schedule rebuild and vacation dialogs.
 */
@Composable
fun WorkDayActionCard(
    selectedDate: LocalDate,
    calendar: BaseCalendar,
    context: Context,
    scope: CoroutineScope,
    onVacationDialogVisibleChange: (Boolean) -> Unit = {},
    onClose: () -> Unit
) {
    val colors = AppChromeTheme.colors
    // Null when the calendar is not a WorkCalendar; the card still renders, but the base shift
    // falls back to DAY, the income preview is 0 and neither dialog is shown.
    val workCalendar = calendar as? WorkCalendar
    // Comparing with true turns a missing work calendar into false for both schedule flags instead
    // of null.
    val isFreeSchedule = workCalendar?.let { WorkScheduleCalculator.isFreeSchedule(it) } == true
    val isCustomSchedule = workCalendar?.let { WorkCustomScheduleCalculator.isCustomSchedule(it) } == true
    // Custom schedules count as repeating here; only a free schedule, or no work calendar, lacks
    // an anchor day. This flag both allows setting the start day and makes the loading effect
    // below wait for the anchor.
    val hasRepeatingSchedule = workCalendar != null && !isFreeSchedule

    // Remembered without keys, so one lenient Json instance is reused; unknown keys in stored JSON
    // are skipped instead of failing the decode.
    val calendarDataJson = remember {
        Json { ignoreUnknownKeys = true }
    }
    // Until the storage flow emits, the map starts empty, so every override map and the vacation
    // list below are empty on the first frames and are recomputed once data arrives.
    val calendarDataMap by CalendarDataStorage.getCalendarDataFlow(context)
        .collectAsState(initial = CalendarDataStorage.CalendarDataMap())
    // Null when there is no work calendar or the stored map has no entry for its id; every decode
    // below then receives null.
    val calendarEntry = remember(calendarDataMap, workCalendar?.id) {
        workCalendar?.id?.let { calendarDataMap.calendars[it] }
    }
    // Decodes the "workWorkHours" extra as a String-to-Int map. A missing, blank or malformed
    // value yields an empty map instead of an exception, because runCatching swallows decode
    // errors. This map feeds only the monthly snapshots, not the hours shown for the selected day.
    val workWorkHoursOverrides = remember(calendarEntry, calendarDataJson) {
        calendarEntry?.extra
            ?.get("workWorkHours")
            ?.takeIf { it.isNotBlank() }
            ?.let { raw ->
                runCatching {
                    calendarDataJson.decodeFromString(
                        MapSerializer(String.serializer(), Int.serializer()),
                        raw
                    )
                }.getOrDefault(emptyMap())
            }
            .orEmpty()
    }
    // The three decode helpers get the raw extra string, or null when the key or the whole entry
    // is absent.
    val workShiftOverrides = remember(calendarEntry) {
        CalendarDataStorage.decodeWorkShiftOverrides(calendarEntry?.extra?.get("workShiftOverrides"))
    }
    val workCustomPartOverrides = remember(calendarEntry) {
        CalendarDataStorage.decodeWorkCustomPartOverrides(calendarEntry?.extra?.get("workCustomPartOverrides"))
    }
    val workVacations = remember(calendarEntry) {
        CalendarDataStorage.decodeWorkVacations(calendarEntry?.extra?.get("workVacations"))
    }
    // Vacation entry that WorkVacationCalculator finds for the selected date, or null; it zeroes
    // the default hours, adds vacation income to the preview and is handed to the vacation dialog
    // for editing.
    val currentVacation = remember(workVacations, selectedDate) {
        WorkVacationCalculator.findVacation(workVacations, selectedDate)
    }

    // Kept as a holder rather than a plain value because the holder itself goes to the content and
    // the rebuild, not a snapshot. Keyed on the calendar id, so switching calendars resets it to
    // null until the effect below reloads it.
    val savedFirstWorkDayState = remember(workCalendar?.id) { mutableStateOf<LocalDate?>(null) }
    var savedFirstWorkDay by savedFirstWorkDayState
    val savedFutureRebuildDaysState = remember(workCalendar?.id) { mutableStateOf<List<LocalDate>>(emptyList()) }
    var savedFutureRebuildDays by savedFutureRebuildDaysState
    // A non-null mode shows the rebuild confirmation; keying on the date drops a pending request
    // when another day is selected.
    val pendingRecalculationModeState = remember(workCalendar?.id, selectedDate) {
        mutableStateOf<WorkScheduleRebuildMode?>(null)
    }
    var pendingRecalculationMode by pendingRecalculationModeState
    // Keyed also on currentVacation: when a save or delete changes the vacation found for this
    // date, a fresh false state is created, which closes the dialog without any explicit write.
    val vacationDialogOpenState = remember(workCalendar?.id, selectedDate, currentVacation) { mutableStateOf(false) }
    var vacationDialogOpen by vacationDialogOpenState

    // Reports every value to the caller, including the initial false, each time the flag changes.
    LaunchedEffect(vacationDialogOpen) {
        onVacationDialogVisibleChange(vacationDialogOpen)
    }
    // On leaving the composition, tells the caller the dialog is gone even if it was open when the
    // card closed.
    DisposableEffect(Unit) {
        onDispose {
            onVacationDialogVisibleChange(false)
        }
    }

    // Loads the anchor day and the list of rebuild days once per calendar id. Until this finishes
    // both stay at their empty defaults, so activeStartDate is null and repeating schedules show
    // the fallback shift.
    LaunchedEffect(workCalendar?.id) {
        workCalendar?.let {
            savedFirstWorkDay = CalendarDataStorage.getWorkFirstDay(context, it.id)
            savedFutureRebuildDays = CalendarDataStorage.getWorkFutureRebuildDays(context, it.id)
        }
    }

    // Only custom schedules have editable parts; keyed on the whole calendar object, so an edited
    // calendar rebuilds the list.
    val customParts = remember(workCalendar) {
        if (workCalendar != null && WorkCustomScheduleCalculator.isCustomSchedule(workCalendar)) {
            WorkCustomScheduleCalculator.partsForEditing(workCalendar)
        } else {
            emptyList<WorkCustomSchedulePart>()
        }
    }
    // Free and custom schedules have no fixed shift length; otherwise fall back to 8 hours.
    val defaultWorkHours = remember(workCalendar?.id, workCalendar?.defaultShiftHours, isFreeSchedule, isCustomSchedule) {
        // Example: defaultShiftHours 12 gives 12, null or 0 falls to the else branch and gives 8,
        // and any free or custom schedule gives 0 whatever length is stored.
        val planedWorkHours = workCalendar?.defaultShiftHours ?: 0
        when {
            isFreeSchedule || isCustomSchedule -> 0
            planedWorkHours > 0 -> planedWorkHours
            else -> 8
        }
    }
    val startDate = savedFirstWorkDay
    // Start date that WorkScheduleCalculator picks for the selected date from the saved first day
    // and the rebuild days; null means the schedule has no anchor yet.
    val activeStartDate = remember(startDate, savedFutureRebuildDays, selectedDate) {
        WorkScheduleCalculator.resolveStartDate(startDate, savedFutureRebuildDays, selectedDate)
    }
    // Shift the schedule itself assigns to the date, before any manual override. activeStartDate
    // is not among the keys, but its inputs (first day, rebuild days, date) are, so this is
    // recomputed whenever the anchor can change.
    val baseShiftType = remember(
        workCalendar?.id,
        savedFirstWorkDay,
        savedFutureRebuildDays,
        selectedDate,
        workCalendar?.typeSchedule,
        workCalendar?.workDaysCount,
        workCalendar?.workNightsCount,
        workCalendar?.offDaysCount,
        isFreeSchedule,
        isCustomSchedule
    ) {
        // Order of cases: no work calendar gives DAY, free and custom schedules give OFF here
        // because their real shift comes from other paths, a repeating schedule with no anchor
        // gives DAY, and only then is the schedule walked from the anchor.
        if (workCalendar == null) {
            WorkScheduleCalculator.ShiftType.DAY
        } else if (isFreeSchedule || isCustomSchedule) {
            WorkScheduleCalculator.ShiftType.OFF
        } else if (activeStartDate == null) {
            WorkScheduleCalculator.ShiftType.DAY
        } else {
            WorkScheduleCalculator.shiftType(workCalendar, activeStartDate, selectedDate)
        }
    }
    // Manual shift choice for the day; null means the schedule's shift applies. Reset per date and
    // filled from storage by the loading effect.
    val workShiftOverrideState = remember(workCalendar?.id, selectedDate) {
        mutableStateOf<WorkScheduleCalculator.ShiftType?>(null)
    }
    var workShiftOverride by workShiftOverrideState
    val customPartOverrideState = remember(workCalendar?.id, selectedDate) {
        mutableStateOf<Int?>(null)
    }
    var customPartOverride by customPartOverrideState
    // Part the custom schedule gives the date with no override index; passed as currentPart so a
    // manual choice can be compared with it. Null for non-custom schedules or without an anchor.
    val autoCustomPartShift = remember(workCalendar, savedFirstWorkDay, savedFutureRebuildDays, selectedDate, customParts) {
        if (workCalendar != null && activeStartDate != null && isCustomSchedule) {
            WorkCustomScheduleCalculator.partForDate(
                calendar = workCalendar,
                firstDay = savedFirstWorkDay,
                futureRebuildDays = savedFutureRebuildDays,
                date = selectedDate
            )
        } else {
            null
        }
    }
    // Same lookup with the stored or selected override index, so this is the part actually in
    // effect; it drives shiftType, the default hours and the income preview.
    val customPartShift = remember(workCalendar, savedFirstWorkDay, savedFutureRebuildDays, selectedDate, customPartOverride, customParts) {
        if (workCalendar != null && activeStartDate != null && isCustomSchedule) {
            WorkCustomScheduleCalculator.partForDate(
                calendar = workCalendar,
                firstDay = savedFirstWorkDay,
                futureRebuildDays = savedFutureRebuildDays,
                date = selectedDate,
                overrideIndex = customPartOverride
            )
        } else {
            null
        }
    }
    // Custom schedules ignore workShiftOverride: the day is DAY only when the effective part
    // exists and is not an off part, otherwise OFF. Other schedules take the manual override when
    // set and the base shift otherwise.
    val shiftType = remember(baseShiftType, workShiftOverride, customPartShift, isCustomSchedule) {
        if (isCustomSchedule) {
            val customPart = customPartShift?.part
            if (customPart != null && !WorkCustomScheduleCalculator.isOff(customPart)) {
                WorkScheduleCalculator.ShiftType.DAY
            } else {
                WorkScheduleCalculator.ShiftType.OFF
            }
        } else {
            workShiftOverride ?: baseShiftType
        }
    }
    // Hours the day starts with when no hours override is stored.
    val defaultWorkHoursForDate = remember(
        workCalendar?.id,
        activeStartDate,
        selectedDate,
        defaultWorkHours,
        workCalendar?.typeSchedule,
        workCalendar?.workDaysCount,
        workCalendar?.workNightsCount,
        workCalendar?.offDaysCount,
        isFreeSchedule,
        isCustomSchedule,
        customPartShift,
        shiftType,
        currentVacation
    ) {
        // Vacation is checked before the schedule kind, so a vacation day defaults to 0 hours even
        // on a custom schedule. Example: a custom part with shiftHours 30 gives 24 and one with -2
        // gives 0; a free schedule gives 0; a repeating schedule without anchor keeps
        // defaultWorkHours; an OFF day gives 0.
        when {
            workCalendar == null -> defaultWorkHours
            currentVacation != null -> 0
            isFreeSchedule || isCustomSchedule -> if (isCustomSchedule) {
                customPartShift?.part?.shiftHours?.coerceIn(0, 24) ?: 0
            } else {
                0
            }
            activeStartDate == null -> defaultWorkHours
            shiftType == WorkScheduleCalculator.ShiftType.OFF -> 0
            else -> defaultWorkHours
        }
    }
    // Overtime resets to 0 for each date and calendar until the effect loads the stored value.
    val overtimeHoursState = remember(workCalendar?.id, selectedDate) { mutableStateOf(0) }
    var overtimeHours by overtimeHoursState
    // Starts at the default computed on the first composition for this key; the effect then
    // replaces it with the stored override or the current default.
    val workHoursState = remember(workCalendar?.id, selectedDate) {
        mutableStateOf(defaultWorkHoursForDate)
    }
    var workHours by workHoursState
    val workHoursOverrideState = remember(workCalendar?.id, selectedDate) {
        mutableStateOf<Int?>(null)
    }
    // Null means the hours follow the day's default; the part and shift handlers rewrite workHours
    // only while this is null, so a manual hours value survives a change of shift or part.
    var workHoursOverride by workHoursOverrideState
    // Amounts as parsed by WorkMoney, kept beside the raw text states so a half-typed value is not
    // reformatted while the user edits it.
    val extraIncomeState = remember(selectedDate, workCalendar?.id) { mutableStateOf(0L) }
    var extraIncome by extraIncomeState
    val expenseState = remember(selectedDate, workCalendar?.id) { mutableStateOf(0L) }
    var expense by expenseState
    val extraIncomeTextState = remember(selectedDate, workCalendar?.id) { mutableStateOf("") }
    var extraIncomeText by extraIncomeTextState
    val expenseTextState = remember(selectedDate, workCalendar?.id) { mutableStateOf("") }
    var expenseText by expenseTextState

    // Reloads the day's stored values whenever the date, calendar, anchor or default hours change.
    // It stops early without a work calendar, and for repeating schedules while the anchor is
    // unknown, leaving the states at their defaults. Because defaultWorkHoursForDate is a key, a
    // new default resets workHours to the stored override or that new default.
    LaunchedEffect(selectedDate, workCalendar?.id, activeStartDate, defaultWorkHoursForDate) {
        val calendar = workCalendar ?: return@LaunchedEffect
        if (hasRepeatingSchedule && activeStartDate == null) return@LaunchedEffect

        workShiftOverride = CalendarDataStorage.getWorkShiftOverride(context, calendar.id, selectedDate)

        customPartOverride = CalendarDataStorage.getWorkCustomPartOverride(context, calendar.id, selectedDate)

        // Custom schedules carry no overtime, so any stored value is ignored and the counter shows
        // 0.
        overtimeHours = if (isCustomSchedule) {
            0
        } else {
            CalendarDataStorage.getWorkOvertimeHours(context, calendar.id, selectedDate)
        }

        val loadedHoursOverride = CalendarDataStorage.getWorkWorkHoursOverride(context, calendar.id, selectedDate)
        workHoursOverride = loadedHoursOverride
        // A stored override wins; without one the hours fall back to the date's default.
        workHours = loadedHoursOverride ?: defaultWorkHoursForDate

        val loadedExtraIncome = CalendarDataStorage.getWorkExtraIncome(context, calendar.id, selectedDate)

        val loadedExpense = CalendarDataStorage.getWorkExpense(context, calendar.id, selectedDate)

        extraIncome = loadedExtraIncome
        expense = loadedExpense
        // A stored zero leaves the field empty instead of showing a formatted zero.
        extraIncomeText = if (loadedExtraIncome == 0L) "" else WorkMoney.formatRublesForInput(loadedExtraIncome)
        expenseText = if (loadedExpense == 0L) "" else WorkMoney.formatRublesForInput(loadedExpense)
    }

    // Per-day snapshots of the selected date's month, built only for a monthly-paid calendar that
    // is not a custom schedule; every other case gets an empty list. They come from the stored
    // hours, shift and part override maps, so an hours change on this card reaches them only after
    // storage emits the updated entry.
    val monthDaySnapshots = remember(
        workCalendar,
        selectedDate,
        savedFirstWorkDay,
        savedFutureRebuildDays,
        defaultWorkHours,
        workWorkHoursOverrides,
        workShiftOverrides,
        workCustomPartOverrides,
        isCustomSchedule
    ) {
        if (workCalendar == null || isCustomSchedule || !WorkPayCalculator.isMonthlyPay(workCalendar)) {
            emptyList()
        } else {
            WorkMonthlyPayCalculator.buildMonthDaySnapshots(
                ym = YearMonth.from(selectedDate),
                calendar = workCalendar,
                firstWorkDay = savedFirstWorkDay,
                futureRebuildDays = savedFutureRebuildDays,
                defaultShiftHours = defaultWorkHours,
                workHoursOverrideMap = workWorkHoursOverrides,
                workShiftOverrideMap = workShiftOverrides,
                workCustomPartOverrideMap = workCustomPartOverrides
            )
        }
    }
    val totalIncome = remember(
        workCalendar,
        selectedDate,
        currentVacation,
        shiftType,
        customPartShift,
        workHours,
        overtimeHours,
        extraIncome,
        expense,
        monthDaySnapshots
    ) {
        // Vacation income for this single date, added on top of both branches below; 0 when the
        // date has no vacation.
        val vacationIncome = currentVacation?.let { WorkVacationCalculator.dailyIncome(it, selectedDate) } ?: 0L
        if (workCalendar == null) {
            0L
        } else {
            if (isCustomSchedule) {
                val customPart = customPartShift?.part
                // Without a resolved part (no anchor, or an index matching no part) the custom
                // preview is 0, with extras and vacation income left out as well.
                if (customPart == null) {
                    0L
                } else {
                    // On a vacation day with no worked hours the part's regular pay is dropped,
                    // leaving extras, expense and vacation income; custom schedules never add
                    // overtime.
                    val regularIncome = if (currentVacation != null && workHours <= 0) {
                        0L
                    } else {
                        WorkPayCalculator.customRegularIncome(customPart)
                    }
                    WorkPayCalculator.totalIncome(
                        regularIncome = regularIncome,
                        overtimeIncome = 0L,
                        extraIncome = extraIncome,
                        expense = expense
                    ) + vacationIncome
                }
            } else {
                // Monthly-paid calendars take the day's regular income from regularIncomeForDate,
                // which also receives the month snapshots; other calendars price the day from
                // shift type and hours alone.
                val regularIncome = if (WorkPayCalculator.isMonthlyPay(workCalendar)) {
                    WorkMonthlyPayCalculator.regularIncomeForDate(
                        calendar = workCalendar,
                        date = selectedDate,
                        shiftType = shiftType,
                        workHours = workHours,
                        monthSnapshots = monthDaySnapshots
                    )
                } else {
                    WorkPayCalculator.regularIncome(
                        calendar = workCalendar,
                        shiftType = shiftType,
                        workHours = workHours
                    )
                }
                // Overtime is priced separately, from the shift type and the overtime counter.
                val overtimeIncome = WorkPayCalculator.overtimeIncome(workCalendar, shiftType, overtimeHours)
                WorkPayCalculator.totalIncome(
                    regularIncome = regularIncome,
                    overtimeIncome = overtimeIncome,
                    extraIncome = extraIncome,
                    expense = expense
                ) + vacationIncome
            }
        }
    }

    // Square card: aspectRatio(1f) makes the height equal the full width.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f),
        shape = RoundedCornerShape(10.dp),
        color = colors.menuSurface,
        shadowElevation = 12.dp
    ) {
        // Each change on the card is saved at once through the handlers the content calls.
        WorkDayActionCardContent(
            onClose = onClose,
            colors = colors,
            date = selectedDate,
            calendar = workCalendar,
            canSetStart = hasRepeatingSchedule,
            coroutineScope = scope,
            context = context,
            firstWorkDayState = savedFirstWorkDayState,
            futureRebuildDaysState = savedFutureRebuildDaysState,
            isCustom = isCustomSchedule,
            customParts = customParts,
            currentPart = autoCustomPartShift,
            selectedPart = customPartShift,
            selectedPartIndex = customPartOverrideState,
            workHoursOverrideState = workHoursOverrideState,
            workHoursState = workHoursState,
            vacationEntry = currentVacation,
            selectedShiftType = shiftType,
            currentShiftType = baseShiftType,
            selectedShiftTypeState = workShiftOverrideState,
            defaultWorkHours = defaultWorkHours,
            previewAmount = totalIncome,
            rebuildMode = pendingRecalculationModeState,
            showVacationDialog = vacationDialogOpenState,
            defaultHours = defaultWorkHoursForDate,
            isStandardSchedule = !isCustomSchedule,
            overtimeHours = overtimeHoursState,
            extraIncomeTextState = extraIncomeTextState,
            extraIncomeState = extraIncomeState,
            expenseTextState = expenseTextState,
            expenseState = expenseState,
        )
    }

    // Shown only while a mode is pending and a work calendar exists; the title and text depend on
    // whether the whole schedule or only its future part is rebuilt.
    pendingRecalculationMode?.let { mode ->
        if (workCalendar != null) {
            AppConfirmationDialog(
                title = when (mode) {
                    WorkScheduleRebuildMode.FULL -> "Пересчитать весь график?"
                    WorkScheduleRebuildMode.FUTURE -> "Пересчитать будущий график?"
                },
                text = when (mode) {
                    WorkScheduleRebuildMode.FULL -> "С этой даты будет перестроен прошлый и будущий график."
                    WorkScheduleRebuildMode.FUTURE -> "С этой даты будет перестроен будущий график."
                },
                confirmText = "Пересчитать",
                dismissText = "Отмена",
                onConfirm = {
                    pendingRecalculationMode = null
                    scope.launch {
                        // The mode is cleared before the launch, so the dialog closes at once; the
                        // rebuild receives the anchor and rebuild-day holders and onClose rather
                        // than their current values.
                        rebuildWorkSchedule(
                            mode = mode,
                            context = context,
                            work = workCalendar,
                            selectedDate = selectedDate,
                            onClose = onClose,
                            firstWorkDay = savedFirstWorkDayState,
                            futureRebuildDays = savedFutureRebuildDaysState
                        )
                    }
                },
                onDismiss = { pendingRecalculationMode = null }
            )
        }
    }

    // The dialog receives the decoded shift and part override maps, so its automatic income uses
    // the same per-day overrides as the card.
    if (vacationDialogOpen && workCalendar != null) {
        WorkVacationDialog(
            date = selectedDate,
            entry = currentVacation,
            calendar = workCalendar,
            firstWorkDay = savedFirstWorkDay,
            futureRebuildDays = savedFutureRebuildDays,
            workShiftOverrideMap = workShiftOverrides,
            workCustomPartOverrideMap = workCustomPartOverrides,
            onDismiss = { vacationDialogOpen = false },
            // The dialog hands on the new entry first and the one it replaces second.
            onSave = { newVacation, oldVacation ->
                scope.launch { saveWorkVacation(context, workCalendar, newVacation, oldVacation, vacationDialogOpenState) }
            },
            onDelete = { vacation ->
                scope.launch { deleteWorkVacationAndClose(context, workCalendar, vacation, vacationDialogOpenState) }
            }
        )
    }
}

private val workTextColor = Color(0xFF4D4D4D)

/**
 * Day-month-year with dashes; internal, so other files of the package can format work dates with
 * it.
 */
internal val workDateFormatter = DateTimeFormatter.ofPattern("dd-MM-yyyy")

/**
 * Dotted day-month-year pattern used by the vacation date parse and format helpers below.
 */
private val workVacationDateFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")

// Small state readers and writers for the work day action card.

private fun readSelectedDate(state: MutableState<LocalDate>): LocalDate = state.value

private fun readSelectedDates(state: MutableState<List<LocalDate>>): List<LocalDate> = state.value

private fun readRebuildMode(state: MutableState<WorkScheduleRebuildMode>): WorkScheduleRebuildMode =
    state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShiftType(
    state: MutableState<WorkScheduleCalculator.ShiftType>
): WorkScheduleCalculator.ShiftType = state.value

private fun readSelectedIndex(state: MutableState<Int?>): Int? = state.value

private fun writeSelectedIndex(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

private fun readShiftHours(state: MutableState<Int>): Int = state.value

private fun writeShiftHours(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readOvertimeHours(state: MutableState<Int>): Int = state.value

private fun writeOvertimeHours(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readHoursOverride(state: MutableState<Int?>): Int? = state.value

private fun readTimestamp(state: MutableState<Long>): Long = state.value

private fun writeExtraIncome(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun readDeadline(state: MutableState<Long>): Long = state.value

private fun writeExpense(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun readLabel(state: MutableState<String>): String = state.value

private fun readNote(state: MutableState<String>): String = state.value

/**
 * Returns at once; the first-day change runs in the given scope and gets the anchor and
 * rebuild-day holders together with onClose.
 */
internal fun onSetFirstWorkDay(
    scope: CoroutineScope,
    context: Context,
    calendar: WorkCalendar,
    date: LocalDate,
    onClose: () -> Unit,
    firstWorkDayState: MutableState<LocalDate?>,
    futureRebuildDaysState: MutableState<List<LocalDate>>
) {
    scope.launch {
        applyFirstWorkDayChange(context, calendar, date, onClose, firstWorkDayState, futureRebuildDaysState)
    }
}

internal fun onPartSelected(
    resolved: WorkCustomScheduleCalculator.ResolvedPart,
    parts: List<WorkCustomSchedulePart>,
    activeVacation: WorkVacationEntry?,
    scope: CoroutineScope,
    selectedIndexState: MutableState<Int?>,
    hoursOverrideState: MutableState<Int?>,
    shiftHoursState: MutableState<Int>,
    context: Context,
    calendar: WorkCalendar,
    date: LocalDate,
    index: Int
) {
    // Selecting the part that already applies to the date clears the manual choice.
    val nextIndex = if (index == resolved.index) null else index
    // Written before the launch, so the card recomputes the effective part immediately. Example:
    // with resolved.index 2, tapping 2 stores null and returns to the schedule's own part, while
    // tapping 1 stores override 1.
    writeSelectedIndex(selectedIndexState, nextIndex)

    // Hours use the tapped index even when the override is cleared, so tapping the schedule's own
    // part still resets hours to that part; an index with no part gives null and 0 hours.
    val selectedPart = parts.getOrNull(index)
    // Hours follow the chosen part unless they were overridden by hand.
    if (readHoursOverride(hoursOverrideState) == null) {
        // Example: a part with shiftHours 26 writes 24, and any active vacation writes 0.
        writeShiftHours(
            shiftHoursState,
            if (activeVacation == null && selectedPart != null) selectedPart.shiftHours.coerceIn(0, 24) else 0
        )
    }

    scope.launch {
        // Saves nextIndex, so a cleared choice is stored as null too.
        setCustomPartOverrideForDay(context, calendar, date, nextIndex)
    }
}

internal fun onShiftTypeSelected(
    selectedShiftType: WorkScheduleCalculator.ShiftType?,
    activeVacation: WorkVacationEntry?,
    defaultHours: Int,
    scope: CoroutineScope,
    shiftTypeState: MutableState<WorkScheduleCalculator.ShiftType?>,
    hoursOverrideState: MutableState<Int?>,
    shiftHoursState: MutableState<Int>,
    context: Context,
    calendar: WorkCalendar,
    date: LocalDate,
    type: WorkScheduleCalculator.ShiftType
) {
    // Selecting the current shift type again clears the manual choice.
    val nextType = if (type == selectedShiftType) null else type
    // Written before the launch, so shiftType updates on the next recomposition. Example: with DAY
    // selected, tapping DAY stores null and tapping NIGHT stores NIGHT.
    writeShiftType(shiftTypeState, nextType)

    // Hours follow the tapped type, not nextType, so clearing a DAY choice still sets the default
    // hours; OFF or an active vacation gives 0.
    if (readHoursOverride(hoursOverrideState) == null) {
        writeShiftHours(
            shiftHoursState,
            if (activeVacation != null || type == WorkScheduleCalculator.ShiftType.OFF) 0 else defaultHours
        )
    }

    scope.launch {
        setShiftOverrideForDay(context, calendar, date, nextType)
    }
}

internal fun onHoursDecrement(
    scope: CoroutineScope,
    shiftHoursState: MutableState<Int>,
    dayDefaultWorkHours: Int,
    context: Context,
    calendar: WorkCalendar,
    date: LocalDate,
    workHoursOverrideState: MutableState<Int?>
) {
    // Example: 0 stays 0 and 5 becomes 4; the new value is shown before the save is launched.
    val next = (readShiftHours(shiftHoursState) - 1).coerceAtLeast(0)
    writeShiftHours(shiftHoursState, next)

    scope.launch {
        // The launched save receives the day's default and the hours override holder along with
        // the new value.
        applyWorkHoursChange(next, dayDefaultWorkHours, context, calendar, date, workHoursOverrideState)
    }
}

internal fun onHoursIncrement(
    isPart: Boolean,
    shiftType: WorkScheduleCalculator.ShiftType?,
    scope: CoroutineScope,
    shiftHoursState: MutableState<Int>,
    shiftTypeState: MutableState<WorkScheduleCalculator.ShiftType?>,
    context: Context,
    calendar: WorkCalendar,
    date: LocalDate,
    dayDefaultWorkHours: Int,
    workHoursOverrideState: MutableState<Int?>
) {
    // Capped at 24, so 24 stays 24 and 7 becomes 8.
    val next = (readShiftHours(shiftHoursState) + 1).coerceAtMost(24)
    writeShiftHours(shiftHoursState, next)

    // Adding hours to a day off turns it into a day shift.
    val shouldForceWork =
        isPart && next > 0 && shiftType == WorkScheduleCalculator.ShiftType.OFF

    // Needs isPart, positive hours and an OFF shift together. Example: an OFF day at 0 hours
    // becomes DAY at 1 hour, while the same tap on a DAY only raises the hours.
    if (shouldForceWork) {
        writeShiftType(shiftTypeState, WorkScheduleCalculator.ShiftType.DAY)
    }

    scope.launch {
        // The force flag is passed on to the launched save together with the new hours and the
        // day's default.
        applyWorkHoursChangeWithShift(
            shouldForceWork,
            context,
            calendar,
            date,
            next,
            dayDefaultWorkHours,
            workHoursOverrideState
        )
    }
}

internal fun onOvertimeDecrement(
    scope: CoroutineScope,
    overtimeHoursState: MutableState<Int>,
    context: Context,
    calendar: WorkCalendar,
    date: LocalDate
) {
    // Overtime hours keep the same 0..24 range as shift hours.
    val next = (readOvertimeHours(overtimeHoursState) - 1).coerceAtLeast(0)
    // Shown at once, saved afterwards in the scope; at 0 a decrement still launches a save of 0.
    writeOvertimeHours(overtimeHoursState, next)

    scope.launch {
        saveWorkOvertimeHours(context, calendar, date, next)
    }
}

internal fun onOvertimeIncrement(
    scope: CoroutineScope,
    overtimeHoursState: MutableState<Int>,
    context: Context,
    calendar: WorkCalendar,
    date: LocalDate
) {
    // Capped at 24 like shift hours; this path saves through its own function, which gets the same
    // arguments as the decrement's save.
    val next = (readOvertimeHours(overtimeHoursState) + 1).coerceAtMost(24)
    writeOvertimeHours(overtimeHoursState, next)

    scope.launch {
        saveWorkOvertimeHoursCopy(context, calendar, date, next)
    }
}

internal fun onExtraIncomeInput(
    scope: CoroutineScope,
    extraIncomeTextState: MutableState<String>,
    extraIncomeState: MutableState<Long>,
    context: Context,
    calendar: WorkCalendar,
    date: LocalDate,
    input: String
) {
    // The sanitized text, not the raw input, is what the field shows next, so rejected characters
    // disappear as they are typed.
    val text = WorkMoney.sanitizeRublesInput(input)
    writeExtraIncomeText(extraIncomeTextState, text)

    val minor = WorkMoney.parseRublesInput(text)
    // Empty or unparsable text counts as 0, so clearing the field stores a zero amount.
    val amount = minor ?: 0L
    writeExtraIncome(extraIncomeState, amount)

    // A save is launched for every keystroke, each carrying the amount parsed at that moment.
    scope.launch {
        saveWorkExtraIncome(context, calendar, date, amount)
    }
}

internal fun onExpenseInput(
    scope: CoroutineScope,
    expenseTextState: MutableState<String>,
    expenseState: MutableState<Long>,
    context: Context,
    calendar: WorkCalendar,
    date: LocalDate,
    input: String
) {
    // This mirrors `onExtraIncomeInput`, but writes to the separate expense text and amount states.
    val text = WorkMoney.sanitizeRublesInput(input)
    writeExpenseText(expenseTextState, text)

    val minor = WorkMoney.parseRublesInput(text)
    // Same fallback as extra income: text that does not parse is stored as 0.
    val amount = minor ?: 0L
    writeExpense(expenseState, amount)

    scope.launch {
        saveWorkExpense(context, calendar, date, amount)
    }
}

/**
 * Same order as the card's inline confirm: clear the pending mode so the dialog closes, then run
 * the rebuild in the scope.
 */
private fun onRebuildConfirm(
    scope: CoroutineScope,
    rebuildModeState: MutableState<WorkScheduleRebuildMode?>,
    mode: WorkScheduleRebuildMode,
    context: Context,
    calendar: WorkCalendar,
    date: LocalDate,
    onClose: () -> Unit,
    entryState: MutableState<LocalDate?>,
    existsState: MutableState<List<LocalDate>>
) {
    writeRebuildMode(rebuildModeState, null)

    scope.launch {
        rebuildWorkSchedule(mode, context, calendar, date, onClose, entryState, existsState)
    }
}

/**
 * Launches the vacation save with the new entry, the entry it replaces (null when none was open)
 * and the dialog visibility holder.
 */
private fun onVacationSave(
    scope: CoroutineScope,
    context: Context,
    calendar: WorkCalendar,
    vacationsState: MutableState<Boolean>,
    vacation: WorkVacationEntry,
    previous: WorkVacationEntry?
) {
    scope.launch {
        saveWorkVacation(context, calendar, vacation, previous, vacationsState)
    }
}

/**
 * Launches the delete together with the dialog visibility holder.
 */
private fun onVacationDelete(
    scope: CoroutineScope,
    context: Context,
    calendar: WorkCalendar,
    vacationsState: MutableState<Boolean>,
    vacation: WorkVacationEntry
) {
    scope.launch {
        deleteWorkVacationAndClose(context, calendar, vacation, vacationsState)
    }
}

// Vacation dialog of the work day action card: date range, paid flag and amount with the
// derived income, plus confirmations before leaving unsaved changes or deleting the entry.
@Composable
private fun WorkVacationDialog(
    date: LocalDate,
    entry: WorkVacationEntry?,
    calendar: WorkCalendar,
    firstWorkDay: LocalDate?,
    futureRebuildDays: List<LocalDate>,
    workShiftOverrideMap: Map<String, WorkScheduleCalculator.ShiftType>,
    workCustomPartOverrideMap: Map<String, Int>,
    onDismiss: () -> Unit,
    onSave: (WorkVacationEntry, WorkVacationEntry?) -> Unit,
    onDelete: (WorkVacationEntry) -> Unit
) {
    val colors = AppChromeTheme.colors
    // Stored dates are ISO strings; a missing or unparsable one falls back to the selected date,
    // so the pickers never start empty.
    val initialStartDate = remember(entry, date) { entry?.startDate?.let { raw -> runCatching { LocalDate.parse(raw) }.getOrDefault(date) } ?: date }
    val initialEndDate = remember(entry, date) { entry?.endDate?.let { raw -> runCatching { LocalDate.parse(raw) }.getOrDefault(date) } ?: date }
    // Keyed on entry and date, so another day or entry resets the edited range.
    var startDate by remember(entry, date) { mutableStateOf(initialStartDate) }
    var endDate by remember(entry, date) { mutableStateOf(initialEndDate) }
    var isPaid by remember(entry) { mutableStateOf(entry?.isPaid ?: false) }
    // An entry that already has a manual amount counts as touched, so the automatic amount never
    // overwrites it.
    var amountTouched by remember(entry) { mutableStateOf(entry?.manualIncome != null) }
    // Initial text: the manual amount if present, else the stored automatic amount for a paid
    // entry, else "0". In the middle branch manualIncome is always null, since the first branch
    // takes any non-null one.
    var amountText by remember(entry) {
        mutableStateOf(
            when {
                entry?.manualIncome != null -> WorkMoney.formatRublesForInput(entry.manualIncome)
                entry?.isPaid == true -> WorkMoney.formatRublesForInput(entry.manualIncome ?: entry.autoIncome)
                else -> "0"
            }
        )
    }
    // Kept as a holder because requestDismiss receives it along with hasChanges.
    val saveConfirmState = remember(entry, date) { mutableStateOf(false) }
    var saveConfirm by saveConfirmState
    var deleteConfirm by remember(entry, date) { mutableStateOf(false) }
    // Recomputed when the range, paid flag, schedule or override maps change; 0 while unpaid,
    // without calling the calculator.
    val autoIncome = remember(startDate, endDate, isPaid, calendar, firstWorkDay, futureRebuildDays, workShiftOverrideMap, workCustomPartOverrideMap) {
        if (!isPaid) 0L else WorkVacationCalculator.calculateAutoIncome(
            vacationStart = startDate,
            vacationEnd = endDate,
            calendar = calendar,
            firstWorkDay = firstWorkDay,
            futureRebuildDays = futureRebuildDays,
            workShiftOverrideMap = workShiftOverrideMap,
            workCustomPartOverrideMap = workCustomPartOverrideMap
        )
    }
    // Keeps the amount text in step with autoIncome until the user edits the field; once
    // amountTouched is true this does nothing.
    LaunchedEffect(autoIncome, isPaid, amountTouched) {
        if (!amountTouched) amountText = if (isPaid) WorkMoney.formatRublesForInput(autoIncome) else "0"
    }
    val initialPaid = entry?.isPaid == true
    // Baseline for change detection: the manual amount, else the stored automatic amount when
    // paid, else 0.
    val initialAmount = entry?.manualIncome ?: if (initialPaid) entry?.autoIncome ?: 0L else 0L
    val parsedAmount = WorkMoney.parseRublesInput(amountText) ?: 0L
    // The amount counts only while paid, and unparsable text counts as 0. Example: a paid entry
    // with automatic income 5000 and no manual amount has baseline 5000, so typing 6000 makes
    // hasChanges true.
    val hasChanges = startDate != initialStartDate || endDate != initialEndDate || isPaid != initialPaid || (isPaid && parsedAmount != initialAmount)
    // Back press, the scrim, the Close button and Cancel all go through requestDismiss with the
    // same change flag and confirmation holder.
    BackHandler(enabled = true) {
        requestDismiss(hasChanges, onDismiss, saveConfirmState)
    }
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Box(modifier = Modifier.matchParentSize().background(Color.Black.copy(alpha = 0.30f)).clickable { requestDismiss(hasChanges, onDismiss, saveConfirmState) })
        // Fixed 560dp sheet pinned to the top; the weighted spacer below the fields pushes the
        // buttons to its bottom edge.
        Surface(modifier = Modifier.align(Alignment.TopCenter).padding(start = 12.dp, end = 12.dp, top = 20.dp, bottom = 12.dp).fillMaxWidth().height(560.dp), shape = RoundedCornerShape(10.dp), color = colors.menuSurface, shadowElevation = 12.dp) {
            val context = LocalContext.current
            Column(modifier = Modifier.fillMaxSize()) {
                Row(modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 10.dp, bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(text = "Отпуск", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = colors.dayText)
                        // The date subtitle appears only for a one-day range.
                        if (startDate == endDate) {
                            Text(
                                text = WorkCalendarHelpers.formatPrettyDate(startDate),
                                fontSize = 12.sp,
                                color = colors.mutedText
                            )
                        }
                    }
                    TextButton(onClick = { requestDismiss(hasChanges, onDismiss, saveConfirmState) }) { Text("Закрыть", color = colors.mutedText, fontSize = 12.sp) }
                }
                HorizontalDivider(color = colors.borderSoft)
                Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(text = "Период отпуска", color = colors.mutedText, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    // Picking a start after the current end moves the end to the same day, so the
                    // end never precedes the start.
                    Row(verticalAlignment = Alignment.CenterVertically) { Text(text = "Начало", color = colors.mutedText, fontSize = 12.sp, modifier = Modifier.padding(end = 12.dp)); WorkValueButton(value = WorkCalendarHelpers.formatPrettyDate(startDate), colors = colors, modifier = Modifier.weight(1f), onClick = { WorkCalendarHelpers.showDatePicker(context = context, initialYear = startDate.year, initialMonth = startDate.monthValue - 1, initialDay = startDate.dayOfMonth) { pickedDate -> startDate = pickedDate; if (endDate.isBefore(pickedDate)) endDate = pickedDate } }) }
                    // The end picker is limited to dates from the start onward.
                    Row(verticalAlignment = Alignment.CenterVertically) { Text(text = "Конец", color = colors.mutedText, fontSize = 12.sp, modifier = Modifier.padding(end = 12.dp)); WorkValueButton(value = WorkCalendarHelpers.formatPrettyDate(endDate), colors = colors, modifier = Modifier.weight(1f), onClick = { WorkCalendarHelpers.showDatePicker(context = context, initialYear = endDate.year, initialMonth = endDate.monthValue - 1, initialDay = endDate.dayOfMonth, minDate = startDate) { pickedDate -> endDate = pickedDate } }) }
                    HorizontalDivider(color = colors.borderSoft)
                    // The row's clickable toggles the flag; the Switch only displays it, since its
                    // handler is null.
                    Row(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).clickable { isPaid = !isPaid }.padding(horizontal = 14.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(text = "Отпуск оплачиваемый", color = colors.dayText, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            Text(text = "Если включено — сумма за отпуск пойдёт в общий итог по часам смен", color = colors.mutedText, fontSize = 10.sp)
                        }
                        Switch(checked = isPaid, onCheckedChange = null)
                    }
                    if (isPaid) {
                        Text(
                            text = "Сумма отпуска",
                            color = colors.mutedText,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            // Any edit marks the amount as touched, ending the automatic sync. The
                            // filter keeps digits, dots and commas and turns commas into dots, so
                            // typing 1 234,50 yields 1234.50.
                            BasicTextField(
                                value = amountText,
                                onValueChange = { newValue ->
                                    amountTouched = true
                                    amountText = newValue.filter { char -> char.isDigit() || char == '.' || char == ',' }
                                        .replace(',', '.')
                                },
                                modifier = Modifier
                                    .weight(1f)
                                    .border(1.dp, colors.borderActive, RoundedCornerShape(10.dp))
                                    .background(colors.cardBackground)
                                    .padding(horizontal = 12.dp, vertical = 10.dp),
                                singleLine = true,
                                textStyle = TextStyle(color = colors.dayText, fontSize = 14.sp)
                            )
                            Text(text = "₽", color = colors.dayText, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        }
                        // The computed amount stays visible under the field even after a manual
                        // edit.
                        Text(
                            text = "Авто: ${WorkCalendarHelpers.formatRubAmountPlain(autoIncome)}₽",
                            color = colors.mutedText,
                            fontSize = 10.sp
                        )
                    }
                    // Only an existing entry can be deleted, and only through the delete
                    // confirmation.
                    if (entry != null) TextButton(onClick = { deleteConfirm = true }, modifier = Modifier.align(Alignment.End)) { Text("Удалить отпуск", color = WorkCalendarHelpers.WorkAccent, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
                }
                Spacer(modifier = Modifier.weight(1f))
                HorizontalDivider(color = colors.borderSoft)
                Row(modifier = Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    OutlinedButton(onClick = { requestDismiss(hasChanges, onDismiss, saveConfirmState) }, modifier = Modifier.weight(1f)) { Text("Отмена", color = colors.mutedText, fontSize = 12.sp) }
                    // A manual amount is stored whenever the vacation is paid and the text is not
                    // blank, so an automatically filled amount is saved as manual income too, and
                    // text that fails to parse becomes null. An unpaid vacation is saved with
                    // automatic income 0. The original entry goes second, so the caller knows
                    // which one is replaced.
                    Button(onClick = { onSave(WorkVacationEntry(startDate = startDate.toString(), endDate = endDate.toString(), isPaid = isPaid, manualIncome = if (isPaid && amountText.isNotBlank()) WorkMoney.parseRublesInput(amountText) else null, autoIncome = if (isPaid) autoIncome else 0L), entry) }, modifier = Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = colors.accentSoft, contentColor = colors.dayText)) { Text("Сохранить", fontSize = 12.sp, fontWeight = FontWeight.Bold) }
                }
            }
        }
    }

    // Confirming hides this prompt and closes the vacation dialog without saving; the other action
    // only hides the prompt.
    AppConfirmationDialog(saveConfirm, "Выйти без сохранения?", "Изменения отпуска будут потеряны.", "Выйти", "Остаться", AppDialogTone.Destructive, {
        saveConfirm = false
        onDismiss()
    }, { saveConfirm = false })

    // Confirming hides the prompt and passes the shown entry to onDelete; the delete button exists
    // only for a non-null entry.
    AppConfirmationDialog(deleteConfirm, "Удалить отпуск?", "Запись об отпуске будет удалена без восстановления.", "Удалить", "Отмена", AppDialogTone.Destructive, {
        deleteConfirm = false
        if (entry != null) onDelete(entry)
    }, { deleteConfirm = false })
}

// Unchecking clears the amount and the paid flag; checking fills in the daily rate
// unless the paid flag is already set. Any pending error is cleared either way.
private fun onVacationPaidToggle(
    vacationDailyRubles: Long,
    checkedState: MutableState<Boolean>,
    amountState: MutableState<String>,
    paidState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    checked: Boolean
) {
    checkedState.value = checked
    if (!checked) {
        amountState.value = "0"
        paidState.value = false
    } else if (!paidState.value) {
        amountState.value = WorkMoney.formatRublesForInput(vacationDailyRubles)
    }
    errorState.value = null
}

/**
 * The visibility flag is cleared before onDismiss runs, so the caller already sees the dialog as
 * hidden.
 */
private fun onVacationDialogDismiss(onDismiss: () -> Unit, visibleState: MutableState<Boolean>) {
    visibleState.value = false
    onDismiss()
}

/**
 * Hides the picker first; the callback runs only for a non-null entry, so a null selection just
 * closes it.
 */
private fun onVacationEntrySelected(
    entry: WorkVacationEntry?,
    onSelectionChange: (WorkVacationEntry) -> Unit,
    visibleState: MutableState<Boolean>
) {
    visibleState.value = false
    entry?.let(onSelectionChange)
}

/**
 * The label column is fixed at 74dp, so rows with different labels line up their wheel pickers.
 */
@Composable
private fun VacationDateWheelRow(
    label: String,
    date: LocalDate,
    onDateChange: (LocalDate) -> Unit
) {
    val colors = AppChromeTheme.colors

    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(
            text = label,
            modifier = Modifier.width(74.dp),
            color = colors.primaryText,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        )

        DateOnlyWheelPicker(
            date = date,
            onDateChange = onDateChange,
            modifier = Modifier.weight(1f)
        )
    }
}

/**
 * Fixed 58 by 46dp tap target with a 30dp icon; both elevations are zero, so it sits flat in its
 * corner.
 */
@Composable
private fun VacationCornerActionButton(
    icon: ImageVector,
    contentDescription: String,
    containerColor: Color,
    contentColor: Color,
    shape: RoundedCornerShape,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Surface(
        modifier = modifier
            .width(58.dp)
            .height(46.dp)
            .clickable(onClick = onClick),
        shape = shape,
        color = containerColor,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp
    ) {
        Box(contentAlignment = Alignment.Center) {
            Icon(
                imageVector = icon,
                contentDescription = contentDescription,
                modifier = Modifier.size(30.dp),
                tint = contentColor
            )
        }
    }
}


/**
 * Parses dotted day.month.year text; anything else gives null instead of an exception.
 */
private fun parseVacationInputDate(value: String): LocalDate? =
    runCatching { LocalDate.parse(value, workVacationDateFormatter) }.getOrNull()

/**
 * Converts an ISO date string to day.month.year; text that is not an ISO date comes back
 * unchanged.
 */
private fun formatVacationInputDate(raw: String): String {
    val date = runCatching { LocalDate.parse(raw) }.getOrNull() ?: return raw
    return date.format(workVacationDateFormatter)
}

/**
 * Both ends are formatted only when both parse; if either fails, the two raw strings are joined
 * with the same separator.
 */
internal fun formatVacationRange(startRaw: String, endRaw: String): String {
    val start = runCatching { LocalDate.parse(startRaw) }.getOrNull()
    val end = runCatching { LocalDate.parse(endRaw) }.getOrNull()
    return if (start != null && end != null) {
        "${start.format(workVacationDateFormatter)} - ${end.format(workVacationDateFormatter)}"
    } else "$startRaw - $endRaw"
}

/**
 * Day/night schedules get three options, others two; the list order decides which segments get
 * rounded ends in WorkShiftSegmentedButtons.
 */
internal fun workShiftOptions(calendar: WorkCalendar): List<WorkShiftOption> =
    if (WorkScheduleCalculator.isDayNightSchedule(calendar)) {
        listOf(
            WorkShiftOption(WorkScheduleCalculator.ShiftType.DAY, "День", calendar.workDayColor),
            WorkShiftOption(WorkScheduleCalculator.ShiftType.NIGHT, "Ночь", calendar.workNightColor),
            WorkShiftOption(WorkScheduleCalculator.ShiftType.OFF, "Выходной", calendar.offColor)
        )
    } else {
        listOf(
            WorkShiftOption(WorkScheduleCalculator.ShiftType.DAY, "Рабочий", calendar.workDayColor),
            WorkShiftOption(WorkScheduleCalculator.ShiftType.OFF, "Выходной", calendar.offColor)
        )
    }

/**
 * Each option keeps its part's list index, and that index is what the buttons report on selection.
 */
internal fun customPartOptions(parts: List<WorkCustomSchedulePart>): List<WorkCustomPartOption> =
    parts.mapIndexed { index, part ->
        WorkCustomPartOption(index, WorkCustomScheduleCalculator.safeTitle(part, index), part.color)
    }

@Composable
internal fun WorkCustomPartSegmentedButtons(
    options: List<WorkCustomPartOption>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // No parts means no buttons and no reserved height.
    if (options.isEmpty()) return

    // More than four options are split into two rows.
    val rows = if (options.size <= 4) {
        listOf(options)
    } else {
        // Two rows, the first holding the extra option. Example: 5 options give rows of 3 and 2, 6
        // give 3 and 3, and 4 or fewer stay in one row.
        options.chunked((options.size + 1) / 2)
    }
    val rowHeight = 42.dp
    // Height is 42dp per row, so two rows take 84dp.
    Column(modifier = modifier.height(rowHeight * rows.size)) {
        rows.forEachIndexed { rowIndex, rowOptions ->
            Row(modifier = Modifier.fillMaxWidth().height(rowHeight)) {
                rowOptions.forEachIndexed { colIndex, option ->
                    val selected = option.index == selectedIndex
                    // An unparsable colour falls back to the surface colour. A selectedIndex
                    // matching no option leaves every segment unselected.
                    val optionColor = parseWorkColor(option.colorHex, AppChromeTheme.colors.surface)
                    // Only the outer corners of the whole grid are rounded; see
                    // customSegmentShape.
                    val shape = customSegmentShape(rowIndex, rows.size, colIndex, rowOptions.lastIndex)
                    Surface(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .clickable { onSelect(option.index) },
                        shape = shape,
                        color = if (selected) optionColor else AppChromeTheme.colors.surface,
                        border = BorderStroke(1.dp, if (selected) optionColor else AppChromeTheme.colors.cardBorder)
                    ) {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = option.label,
                                color = if (selected) workSegmentTextColor(optionColor) else AppChromeTheme.colors.primaryText,
                                fontSize = 12.sp,
                                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                                textAlign = TextAlign.Center,
                                maxLines = 1,
                                modifier = Modifier.padding(horizontal = 3.dp)
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Three stacked texts: date and shift on one line each, the note on up to two lines, all
 * ellipsized when too long.
 */
@Composable
private fun WorkMetaRow(
    dateText: String,
    shiftText: String,
    noteText: String,
    shiftColor: Color?
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            text = dateText,
            fontSize = 12.sp,
            color = AppChromeTheme.colors.primaryText,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Text(
            text = shiftText,
            fontSize = 12.sp,
            color = AppChromeTheme.colors.primaryText,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Text(
            text = noteText,
            color = AppChromeTheme.colors.secondaryText,
            fontSize = 11.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Weighted brightness of the RGB channels in 0..1 using the common 0.299/0.587/0.114 weights, with
 * alpha ignored; above 0.72 the text is dark, otherwise white. Example: white gives 1.0 and dark
 * text, while pure red gives 0.299 and white text.
 */
private fun workSegmentTextColor(background: Color): Color {
    val luminance = (0.299f * background.red) + (0.587f * background.green) + (0.114f * background.blue)
    return if (luminance > 0.72f) Color(0xFF0F172A) else Color.White
}

@Composable
internal fun WorkShiftSegmentedButtons(
    options: List<WorkShiftOption>,
    selected: ShiftType,
    onSelect: (ShiftType) -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = AppChromeTheme.colors
    Row(
        modifier = modifier.height(42.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        options.forEachIndexed { index, option ->
            // The selected segment is filled with its option colour; the others stay on the surface colour.
            val isSelected = option.type == selected
            val base = parseWorkColor(option.colorHex, colors.surface)
            val background = if (isSelected) base else colors.surface
            val textColor = if (isSelected) workSegmentTextColor(base) else colors.primaryText
            val border = if (isSelected) base else colors.cardBorder
            // The first segment is rounded on the left, the last on the right, middle ones stay
            // square.
            val shape = segmentedShape(index, options.lastIndex)
            Surface(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clickable { onSelect(option.type) },
                shape = shape,
                color = background,
                border = BorderStroke(1.dp, border)
            ) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = option.label,
                        modifier = Modifier.padding(horizontal = 4.dp),
                        color = textColor,
                        fontSize = 13.sp,
                        fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                        textAlign = TextAlign.Center,
                        maxLines = 1
                    )
                }
            }
        }
    }
}

/**
 * Centred title above a 36dp bordered box holding the minus button, the value and the plus button.
 */
@Composable
internal fun WorkCounterField(
    title: String,
    value: Int,
    onDecrease: () -> Unit,
    onIncrease: () -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = AppChromeTheme.colors
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = title,
            modifier = Modifier.fillMaxWidth(),
            color = colors.secondaryText,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            maxLines = 1
        )
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .height(36.dp),
            shape = RoundedCornerShape(8.dp),
            color = colors.surface,
            border = BorderStroke(1.dp, colors.cardBorder)
        ) {
            WorkCounterFieldContent(onDecrease, value, colors, onIncrease)
        }
    }
}

@Composable
private fun WorkCounterFieldContent(
    onDecrease: () -> Unit,
    value: Int,
    colors: AppChromeColors,
    onIncrease: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxSize(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weights 0.16, 0.68 and 0.16 add up to 1, so the buttons take equal narrow ends and the
        // value fills the middle.
        CounterButton(text = "-", modifier = Modifier.weight(0.16f), onClick = onDecrease)
        Text(
            text = value.toString(),
            modifier = Modifier
                .weight(0.68f)
                .padding(horizontal = 4.dp),
            color = colors.primaryText,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
            fontWeight = FontWeight.Medium
        )
        CounterButton(text = "+", modifier = Modifier.weight(0.16f), onClick = onIncrease)
    }
}

// Top-level helpers of the day action card: the counter row, the segment shapes,
// the work colour and text colour helpers, the field colours, and the small
// state setters and readers used by the card and its dialogs.

@Composable
private fun workCounterRow(
    count: Int,
    colors: com.example.calendarapp.core.ui.theme.AppChromeColors,
    onMinus: () -> Unit,
    onPlus: () -> Unit
) {
    // Icon buttons at both ends with the count between them, spread across the full size by
    // SpaceBetween.
    Row(
        modifier = Modifier.fillMaxSize().padding(horizontal = 2.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onMinus, modifier = Modifier.size(30.dp)) {
            Icon(Icons.Filled.Remove, "Минус", Modifier.size(17.dp), tint = colors.primaryText)
        }

        Text(
            text = count.toString(),
            color = colors.primaryText,
            fontSize = 16.sp,
            modifier = Modifier.padding(horizontal = 4.dp)
        )

        IconButton(onClick = onPlus, modifier = Modifier.size(30.dp)) {
            Icon(Icons.Filled.Add, "Плюс", Modifier.size(17.dp), tint = colors.primaryText)
        }
    }
}

/**
 * The index is checked against 0 first, so with a single option (lastIndex 0) only the left
 * corners are rounded. Example: three options give left-rounded, square and right-rounded
 * segments.
 */
internal fun segmentedShape(index: Int, lastIndex: Int): RoundedCornerShape {
    val radius = 8.dp
    return when (index) {
        0 -> RoundedCornerShape(
            topStart = radius,
            topEnd = 0.dp,
            bottomStart = radius,
            bottomEnd = 0.dp
        )
        lastIndex -> RoundedCornerShape(
            topStart = 0.dp,
            topEnd = radius,
            bottomStart = 0.dp,
            bottomEnd = radius
        )
        else -> RoundedCornerShape(0.dp)
    }
}

/**
 * A corner is rounded only where the segment touches that corner of the grid. Example: rows of 3
 * and 2 round the top-left and top-right of row 0 and the bottom-left and bottom-right of row 1; a
 * single row rounds all four outer corners.
 */
internal fun customSegmentShape(
    rowIndex: Int,
    rowCount: Int,
    columnIndex: Int,
    lastColumnIndex: Int
): RoundedCornerShape {
    val radius = 8.dp
    return RoundedCornerShape(
        topStart = if (rowIndex == 0 && columnIndex == 0) radius else 0.dp,
        topEnd = if (rowIndex == 0 && columnIndex == lastColumnIndex) radius else 0.dp,
        bottomStart = if (rowIndex == rowCount - 1 && columnIndex == 0) radius else 0.dp,
        bottomEnd = if (rowIndex == rowCount - 1 && columnIndex == lastColumnIndex) radius else 0.dp
    )
}

/**
 * android.graphics.Color.parseColor accepts forms such as #RRGGBB and #AARRGGBB and throws on
 * anything else; runCatching turns that into the fallback.
 */
internal fun parseWorkColor(hex: String, fallback: Color): Color {
    return runCatching { Color(android.graphics.Color.parseColor(hex)) }.getOrDefault(fallback)
}


/**
 * Outlined field colours tied to the theme for text, container, cursor and labels; only the two
 * border greys are fixed values.
 */
@Composable
internal fun workFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = AppChromeTheme.colors.primaryText,
    unfocusedTextColor = AppChromeTheme.colors.primaryText,
    focusedContainerColor = AppChromeTheme.colors.surface,
    unfocusedContainerColor = AppChromeTheme.colors.surface,
    cursorColor = AppChromeTheme.colors.primaryText,
    focusedBorderColor = Color(0xFF6E6E6E),
    unfocusedBorderColor = Color(0xFFB4B4B4),
    focusedLabelColor = AppChromeTheme.colors.secondaryText,
    unfocusedLabelColor = AppChromeTheme.colors.secondaryText
)

// State readers and writers used by the card and its dialogs.
private fun calendarDataOf(dataState: State<CalendarDataStorage.CalendarDataMap>): CalendarDataStorage.CalendarDataMap = dataState.value

internal fun setDateState(state: MutableState<LocalDate>, value: LocalDate) { state.value = value }

internal fun setDatesState(state: MutableState<List<LocalDate>>, value: List<LocalDate>) { state.value = value }

private fun setVacationDateState(state: MutableState<LocalDate?>, value: LocalDate?) { state.value = value }

private fun writeExpenseText(state: MutableState<String>, value: String) { state.value = value }

private fun writeShiftType(
    state: MutableState<com.example.calendarapp.core.models_calendar.work_logic.WorkScheduleCalculator.ShiftType?>,
    value: com.example.calendarapp.core.models_calendar.work_logic.WorkScheduleCalculator.ShiftType?
) { state.value = value }

private fun writeExtraIncomeText(state: MutableState<String>, value: String) { state.value = value }

private fun setIntegerState(state: MutableState<Int>, value: Int) { state.value = value }

private fun writeRebuildMode(
    state: MutableState<WorkScheduleRebuildMode?>,
    value: WorkScheduleRebuildMode?
) { state.value = value }
