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
    val workCalendar = calendar as? WorkCalendar
    // Comparing with true treats a non-work calendar (null) as neither free nor custom.
    val isFreeSchedule = workCalendar?.let { WorkScheduleCalculator.isFreeSchedule(it) } == true
    val isCustomSchedule = workCalendar?.let { WorkCustomScheduleCalculator.isCustomSchedule(it) } == true
    // Custom schedules count as repeating here, so they also wait for a loaded start date in the
    // effect below.
    val hasRepeatingSchedule = workCalendar != null && !isFreeSchedule

    val calendarDataJson = remember {
        Json { ignoreUnknownKeys = true }
    }
    val calendarDataMap by CalendarDataStorage.getCalendarDataFlow(context)
        .collectAsState(initial = CalendarDataStorage.CalendarDataMap())
    val calendarEntry = remember(calendarDataMap, workCalendar?.id) {
        workCalendar?.id?.let { calendarDataMap.calendars[it] }
    }
    val workWorkHoursOverrides = remember(calendarEntry, calendarDataJson) {
        // A blank or malformed "workWorkHours" entry gives an empty map instead of throwing. This
        // map is only used for the monthly snapshots; the card's own hours come from storage in
        // the effect below.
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
    val workShiftOverrides = remember(calendarEntry) {
        CalendarDataStorage.decodeWorkShiftOverrides(calendarEntry?.extra?.get("workShiftOverrides"))
    }
    val workCustomPartOverrides = remember(calendarEntry) {
        CalendarDataStorage.decodeWorkCustomPartOverrides(calendarEntry?.extra?.get("workCustomPartOverrides"))
    }
    val workVacations = remember(calendarEntry) {
        CalendarDataStorage.decodeWorkVacations(calendarEntry?.extra?.get("workVacations"))
    }
    val currentVacation = remember(workVacations, selectedDate) {
        WorkVacationCalculator.findVacation(workVacations, selectedDate)
    }

    // These are keyed on the calendar id, so switching calendars drops the previous calendar's
    // start data until the effect below reloads it.
    var savedFirstWorkDay by remember(workCalendar?.id) { mutableStateOf<LocalDate?>(null) }
    var savedFutureRebuildDays by remember(workCalendar?.id) { mutableStateOf<List<LocalDate>>(emptyList()) }
    // Keyed on the date as well, so a confirmation left open for one day is discarded when another
    // day is selected.
    var pendingRecalculationMode by remember(workCalendar?.id, selectedDate) {
        mutableStateOf<WorkScheduleRebuildMode?>(null)
    }
    // The key includes currentVacation, so saving or deleting a vacation changes the key and
    // closes the dialog.
    var vacationDialogOpen by remember(workCalendar?.id, selectedDate, currentVacation) { mutableStateOf(false) }

    LaunchedEffect(vacationDialogOpen) {
        // This reports every open and close to the caller.
        onVacationDialogVisibleChange(vacationDialogOpen)
    }
    // Leaving composition with the dialog open would otherwise leave the caller believing it is
    // still visible.
    DisposableEffect(Unit) {
        onDispose {
            onVacationDialogVisibleChange(false)
        }
    }

    // Until this finishes, savedFirstWorkDay is null. Repeating schedules then have no
    // activeStartDate, and the day data load below is skipped.
    LaunchedEffect(workCalendar?.id) {
        workCalendar?.let {
            savedFirstWorkDay = CalendarDataStorage.getWorkFirstDay(context, it.id)
            savedFutureRebuildDays = CalendarDataStorage.getWorkFutureRebuildDays(context, it.id)
        }
    }

    val customParts = remember(workCalendar) {
        if (workCalendar != null && WorkCustomScheduleCalculator.isCustomSchedule(workCalendar)) {
            WorkCustomScheduleCalculator.partsForEditing(workCalendar)
        } else {
            emptyList<WorkCustomSchedulePart>()
        }
    }
    // Free and custom schedules have no fixed shift length; otherwise fall back to 8 hours.
    val defaultWorkHours = remember(workCalendar?.id, workCalendar?.defaultShiftHours, isFreeSchedule, isCustomSchedule) {
        val planedWorkHours = workCalendar?.defaultShiftHours ?: 0
        when {
            isFreeSchedule || isCustomSchedule -> 0
            planedWorkHours > 0 -> planedWorkHours
            else -> 8
        }
    }
    val startDate = savedFirstWorkDay
    val activeStartDate = remember(startDate, savedFutureRebuildDays, selectedDate) {
        WorkScheduleCalculator.resolveStartDate(startDate, savedFutureRebuildDays, selectedDate)
    }
    // With no calendar, or no start date yet, the day shows DAY. Free and custom schedules show
    // OFF here because custom days take their shift from customPartShift instead.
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
    var workShiftOverride by remember(workCalendar?.id, selectedDate) {
        mutableStateOf<WorkScheduleCalculator.ShiftType?>(null)
    }
    var customPartOverride by remember(workCalendar?.id, selectedDate) {
        mutableStateOf<Int?>(null)
    }
    // This is the part the schedule alone gives for the date, ignoring customPartOverride. It is
    // passed as baseCustomPartShift so the content can compare it with the override.
    val autoCustomPartShift = remember(workCalendar, savedFirstWorkDay, savedFutureRebuildDays, selectedDate, customParts) {
        if (workCalendar != null && activeStartDate != null && isCustomSchedule) {
            WorkCustomScheduleCalculator.partForDate(
                calendar = workCalendar,
                firstWorkDay = savedFirstWorkDay,
                futureRebuildDays = savedFutureRebuildDays,
                targetDate = selectedDate
            )
        } else {
            null
        }
    }
    val customPartShift = remember(workCalendar, savedFirstWorkDay, savedFutureRebuildDays, selectedDate, customPartOverride, customParts) {
        if (workCalendar != null && activeStartDate != null && isCustomSchedule) {
            WorkCustomScheduleCalculator.partForDate(
                calendar = workCalendar,
                firstWorkDay = savedFirstWorkDay,
                futureRebuildDays = savedFutureRebuildDays,
                targetDate = selectedDate,
                overridePart = customPartOverride
            )
        } else {
            null
        }
    }
    // For custom schedules, any part that is not off counts as DAY and workShiftOverride is
    // ignored. Other schedules use the stored override if there is one, else the computed shift.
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
    // These are the hours the date has when nothing is overridden. A vacation day is 0. A custom
    // part's hours are clamped to 0..24. A free schedule is 0. An OFF shift is 0.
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
    var overtimeHours by remember(workCalendar?.id, selectedDate) { mutableStateOf(0) }
    // This value is only the starting point; the effect below replaces it with the stored override
    // or the default once data loads.
    var workHours by remember(workCalendar?.id, selectedDate) {
        mutableStateOf(defaultWorkHoursForDate)
    }
    var workHoursOverride by remember(workCalendar?.id, selectedDate) {
        mutableStateOf<Int?>(null)
    }
    var extraIncome by remember(selectedDate, workCalendar?.id) { mutableStateOf(0L) }
    var expense by remember(selectedDate, workCalendar?.id) { mutableStateOf(0L) }
    var extraIncomeText by remember(selectedDate, workCalendar?.id) { mutableStateOf("") }
    var expenseText by remember(selectedDate, workCalendar?.id) { mutableStateOf("") }

    // For repeating schedules this waits for activeStartDate, so hours are never resolved against
    // a missing start date. Free schedules load straight away. It runs again whenever
    // defaultWorkHoursForDate changes.
    LaunchedEffect(selectedDate, workCalendar?.id, activeStartDate, defaultWorkHoursForDate) {
        val calendar = workCalendar ?: return@LaunchedEffect
        if (hasRepeatingSchedule && activeStartDate == null) return@LaunchedEffect

        workShiftOverride = CalendarDataStorage.getWorkShiftOverride(context, calendar.id, selectedDate)

        customPartOverride = CalendarDataStorage.getWorkCustomPartOverride(context, calendar.id, selectedDate)

        // Custom schedules never carry overtime, and the save path writes 0 for them too.
        overtimeHours = if (isCustomSchedule) {
            0
        } else {
            CalendarDataStorage.getWorkOvertimeHours(context, calendar.id, selectedDate)
        }

        val loadedHoursOverride = CalendarDataStorage.getWorkWorkHoursOverride(context, calendar.id, selectedDate)
        workHoursOverride = loadedHoursOverride
        // A stored hours override wins; without one the date's default is used.
        workHours = loadedHoursOverride ?: defaultWorkHoursForDate

        val loadedExtraIncome = CalendarDataStorage.getWorkExtraIncome(context, calendar.id, selectedDate)

        val loadedExpense = CalendarDataStorage.getWorkExpense(context, calendar.id, selectedDate)

        extraIncome = loadedExtraIncome
        expense = loadedExpense
        // Zero is shown as an empty field rather than formatted zero.
        extraIncomeText = if (loadedExtraIncome == 0L) "" else WorkMoney.formatRublesForInput(loadedExtraIncome)
        expenseText = if (loadedExpense == 0L) "" else WorkMoney.formatRublesForInput(loadedExpense)
    }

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
        // Snapshots are only needed for monthly pay on non-custom schedules. They are built from
        // stored overrides, not from unsaved edits in this card.
        if (workCalendar == null || isCustomSchedule || !WorkPayCalculator.isMonthlyPay(workCalendar)) {
            emptyList()
        } else {
            WorkMonthlyPayCalculator.buildMonthDaySnapshots(
                month = YearMonth.from(selectedDate),
                calendar = workCalendar,
                firstWorkDay = savedFirstWorkDay,
                futureRebuildDays = savedFutureRebuildDays,
                defaultShiftHours = defaultWorkHours,
                workHoursOverrides = workWorkHoursOverrides,
                shiftTypeOverrides = workShiftOverrides,
                customPartOverrides = workCustomPartOverrides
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
        // Vacation pay for the date is added on top of whatever the regular total comes to.
        val vacationIncome = currentVacation?.let { WorkVacationCalculator.dailyIncome(it, selectedDate) } ?: 0L
        if (workCalendar == null) {
            0L
        } else {
            if (isCustomSchedule) {
                val customPart = customPartShift?.part
                if (customPart == null) {
                    0L
                } else {
                    // On a vacation day with no hours entered, the custom part's regular pay is
                    // dropped, leaving only the vacation pay and any extra income or expense.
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
                // Monthly pay is spread over the month's days using the snapshots. Other pay is
                // computed from this day's shift and hours alone.
                val regularIncome = if (WorkPayCalculator.isMonthlyPay(workCalendar)) {
                    WorkMonthlyPayCalculator.regularIncomeForDate(
                        calendar = workCalendar,
                        date = selectedDate,
                        shiftType = shiftType,
                        workHours = workHours,
                        monthDaySnapshots = monthDaySnapshots
                    )
                } else {
                    WorkPayCalculator.regularIncome(
                        calendar = workCalendar,
                        shiftType = shiftType,
                        workHours = workHours
                    )
                }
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

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f),
        shape = RoundedCornerShape(10.dp),
        color = colors.menuSurface,
        shadowElevation = 12.dp
    ) {
        WorkDayActionCardContent(
            selectedDate = selectedDate,
            workCalendar = workCalendar,
            isFreeSchedule = isFreeSchedule,
            isCustomSchedule = isCustomSchedule,
            hasRepeatingSchedule = hasRepeatingSchedule,
            customParts = customParts,
            shiftType = shiftType,
            customPartShift = customPartShift,
            baseCustomPartShift = autoCustomPartShift,
            customPartOverride = customPartOverride,
            workHoursOverride = workHoursOverride,
            workHours = workHours,
            overtimeHours = overtimeHours,
            extraIncomeText = extraIncomeText,
            expenseText = expenseText,
            currentVacation = currentVacation,
            baseShiftType = baseShiftType,
            workShiftOverride = workShiftOverride,
            defaultWorkHours = defaultWorkHours,
            totalIncome = totalIncome,
            colors = colors,
            pendingRecalculationMode = pendingRecalculationMode,
            onPendingRecalculationModeChange = { pendingRecalculationMode = it },
            onVacationClick = { vacationDialogOpen = true },
            onShiftTypeChange = { workShiftOverride = it },
            onWorkHoursChange = {
                workHours = it
                workHoursOverride = it
            },
            onOvertimeChange = { overtimeHours = it },
            onExtraIncomeTextChange = { extraIncomeText = it },
            onExpenseTextChange = { expenseText = it },
            onExtraIncomeChange = { extraIncome = it },
            onExpenseChange = { expense = it },
            onSaveDay = {
                val calendar = workCalendar ?: return@WorkDayActionCardContent
                scope.launch {
                    // A vacation day with no hours clears both the shift and hours overrides, so
                    // the day falls back to its vacation state.
                    if (currentVacation != null && workHours <= 0) {
                        CalendarDataStorage.setWorkShiftOverride(context, calendar.id, selectedDate, null)
                        CalendarDataStorage.setWorkWorkHoursOverride(context, calendar.id, selectedDate, null)
                        workShiftOverride = null
                        workHoursOverride = null
                        workHours = 0
                    } else {
                        // Hours equal to the date's default are stored as null, which removes the
                        // override. For example, with a default of 8, saving 8 stores null and
                        // saving 10 stores 10.
                        val workHoursOverrideToSave = workHours.takeIf { it != defaultWorkHoursForDate }
                        CalendarDataStorage.setWorkWorkHoursOverride(
                            context,
                            calendar.id,
                            selectedDate,
                            workHoursOverrideToSave
                        )
                        workHoursOverride = workHoursOverrideToSave
                    }
                    // This is written even when null, which clears any earlier custom part
                    // override for the date.
                    CalendarDataStorage.setWorkCustomPartOverride(context, calendar.id, selectedDate, customPartOverride)
                    if (isCustomSchedule) {
                        CalendarDataStorage.setWorkOvertimeHours(context, calendar.id, selectedDate, 0)
                    } else {
                        CalendarDataStorage.setWorkOvertimeHours(context, calendar.id, selectedDate, overtimeHours)
                    }
                    CalendarDataStorage.setWorkExtraIncome(context, calendar.id, selectedDate, extraIncome)
                    CalendarDataStorage.setWorkExpense(context, calendar.id, selectedDate, expense)
                    // This runs only after every write above has completed inside the coroutine.
                    onClose()
                }
            },
            onClose = onClose
        )
    }

    // The dialog appears only while a mode is pending. Both confirm and dismiss go through state
    // setters that can reset it.
    pendingRecalculationMode?.let { mode ->
        if (workCalendar != null) {
            AppConfirmationDialog(
                title = when (mode) {
                    // FULL rebuilds the past and future schedule from this date; FUTURE rebuilds
                    // only the future.
                    WorkScheduleRebuildMode.FULL -> "Пересчитать весь график?"
                    WorkScheduleRebuildMode.FUTURE -> "Пересчитать будущий график?"
                },
                message = when (mode) {
                    WorkScheduleRebuildMode.FULL -> "С этой даты будет перестроен прошлый и будущий график."
                    WorkScheduleRebuildMode.FUTURE -> "С этой даты будет перестроен будущий график."
                },
                confirmText = "Пересчитать",
                dismissText = "Отмена",
                onConfirm = {
                    confirmRecalculation(
                        scope = scope,
                        pendingModeState = { pendingRecalculationMode = it },
                        mode = mode,
                        context = context,
                        calendar = workCalendar,
                        selectedDate = selectedDate,
                        onClose = onClose,
                        firstWorkDayState = { savedFirstWorkDay = it },
                        futureRebuildDaysState = { savedFutureRebuildDays = it }
                    )
                },
                onDismiss = { pendingRecalculationMode = null }
            )
        }
    }

    // The dialog receives stored shift and part overrides, not unsaved edits from this card.
    if (vacationDialogOpen && workCalendar != null) {
        WorkVacationDialog(
            date = selectedDate,
            currentVacation = currentVacation,
            calendar = workCalendar,
            firstWorkDay = savedFirstWorkDay,
            futureRebuildDays = savedFutureRebuildDays,
            workShiftOverrides = workShiftOverrides,
            workCustomPartOverrides = workCustomPartOverrides,
            onClose = { vacationDialogOpen = false },
            onSave = { oldVacation, newVacation ->
                saveVacation(scope, context, workCalendar, { vacationDialogOpen = it }, oldVacation, newVacation)
            },
            onDelete = { vacation ->
                deleteVacation(scope, context, workCalendar, { vacationDialogOpen = it }, vacation)
            }
        )
    }
}

private val workTextColor = Color(0xFF4D4D4D)

private val workDateFormatter = DateTimeFormatter.ofPattern("dd-MM-yyyy")

private val workVacationDateFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")
