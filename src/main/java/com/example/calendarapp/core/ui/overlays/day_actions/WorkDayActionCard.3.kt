package com.example.calendarapp.core.ui.overlays.day_actions

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.calendarapp.core.models_calendar.WorkCalendar
import com.example.calendarapp.core.models_calendar.WorkCustomSchedulePart
import com.example.calendarapp.core.models_calendar.WorkVacationEntry
import com.example.calendarapp.core.models_calendar.work_logic.WorkCustomScheduleCalculator
import com.example.calendarapp.core.models_calendar.work_logic.WorkMoney
import com.example.calendarapp.core.models_calendar.work_logic.WorkScheduleCalculator
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun onDayActionLaunch(
    scope: CoroutineScope,
    context: Context,
    calendar: WorkCalendar,
    date: LocalDate,
    onClose: () -> Unit,
    entryState: MutableState<*>,
    existsState: MutableState<*>
) {
    // The work runs in `scope`. If that scope is cancelled, the action stops at its next
    // suspension point.
    scope.launch {
        launchDayAction(context, calendar, date, onClose, entryState, existsState)
    }
}

private fun onPartSelected(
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
    writeSelectedIndex(selectedIndexState, nextIndex)

    // This reads `index`, not `nextIndex`, so hours follow the tapped part even when the choice is
    // cleared. An index outside `parts` gives null, and the hours then become 0.
    val selectedPart = parts.getOrNull(index)
    // Hours follow the chosen part unless they were overridden by hand.
    if (readHoursOverride(hoursOverrideState) == null) {
        // During a vacation the hours are always 0. Otherwise the part's hours are clamped to
        // 0..24, so a stored 30 shows as 24.
        writeShiftHours(
            shiftHoursState,
            if (activeVacation == null && selectedPart != null) selectedPart.shiftHours.coerceIn(0, 24) else 0
        )
    }

    scope.launch {
        launchPartSelection(context, calendar, date, nextIndex)
    }
}

private fun onShiftTypeSelected(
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
    // State is written before the save is launched, so the UI updates at once while persisting
    // runs asynchronously.
    writeShiftType(shiftTypeState, nextType)

    if (readHoursOverride(hoursOverrideState) == null) {
        // Hours come from the tapped `type` even when the choice is cleared. A vacation or an OFF
        // tap gives 0 hours.
        writeShiftHours(
            shiftHoursState,
            if (activeVacation != null || type == WorkScheduleCalculator.ShiftType.OFF) 0 else defaultHours
        )
    }

    scope.launch {
        launchShiftTypeSelection(context, calendar, date, nextType)
    }
}

private fun onHoursDecrement(
    scope: CoroutineScope,
    shiftHoursState: MutableState<Int>,
    breakHours: Int,
    context: Context,
    calendar: WorkCalendar,
    date: LocalDate,
    noteState: MutableState<*>
) {
    // At 0 the value stays 0, but the save is still launched.
    val next = (readShiftHours(shiftHoursState) - 1).coerceAtLeast(0)
    writeShiftHours(shiftHoursState, next)

    scope.launch {
        launchHoursDecrement(next, breakHours, context, calendar, date, noteState)
    }
}

private fun onHoursIncrement(
    isPart: Boolean,
    shiftType: WorkScheduleCalculator.ShiftType?,
    scope: CoroutineScope,
    shiftHoursState: MutableState<Int>,
    shiftTypeState: MutableState<WorkScheduleCalculator.ShiftType?>,
    context: Context,
    calendar: WorkCalendar,
    date: LocalDate,
    breakHours: Int,
    noteState: MutableState<*>
) {
    // Hours never exceed 24. For example, 24 + 1 stays 24.
    val next = (readShiftHours(shiftHoursState) + 1).coerceAtMost(24)
    writeShiftHours(shiftHoursState, next)

    // Adding hours to a day off turns it into a day shift.
    val shouldForceWork =
        isPart && next > 0 && shiftType == WorkScheduleCalculator.ShiftType.OFF

    // This only applies in parts mode. The stored flag is passed to the save below so the
    // persisted shift type changes along with the UI.
    if (shouldForceWork) {
        writeShiftType(shiftTypeState, WorkScheduleCalculator.ShiftType.DAY)
    }

    scope.launch {
        launchHoursIncrement(
            shouldForceWork,
            context,
            calendar,
            date,
            next,
            breakHours,
            noteState
        )
    }
}

private fun onBreakDecrement(
    scope: CoroutineScope,
    breakHoursState: MutableState<Int>,
    context: Context,
    calendar: WorkCalendar,
    date: LocalDate
) {
    // Break hours keep the same 0..24 range as shift hours.
    val next = (readBreakHours(breakHoursState) - 1).coerceAtLeast(0)
    writeBreakHours(breakHoursState, next)

    scope.launch {
        launchBreakDecrement(context, calendar, date, next)
    }
}

private fun onBreakIncrement(
    scope: CoroutineScope,
    breakHoursState: MutableState<Int>,
    context: Context,
    calendar: WorkCalendar,
    date: LocalDate
) {
    val next = (readBreakHours(breakHoursState) + 1).coerceAtMost(24)
    writeBreakHours(breakHoursState, next)

    scope.launch {
        launchBreakIncrement(context, calendar, date, next)
    }
}

private fun onRublesInput(
    scope: CoroutineScope,
    rublesTextState: MutableState<String>,
    rublesAmountState: MutableState<Long>,
    context: Context,
    calendar: WorkCalendar,
    date: LocalDate,
    input: String
) {
    val text = WorkMoney.sanitizeRublesInput(input)
    // The state keeps the sanitized text, not the raw input, so rejected characters disappear from
    // the field.
    writeRublesText(rublesTextState, text)

    val minor = WorkMoney.parseRublesInput(text)
    // Text that does not parse, such as an empty field, is stored as an amount of 0 while the
    // field keeps its text.
    val amount = minor ?: 0L
    writeRublesAmount(rublesAmountState, amount)

    scope.launch {
        launchRublesSave(context, calendar, date, amount)
    }
}

private fun onRublesInputAlt(
    scope: CoroutineScope,
    rublesTextAltState: MutableState<String>,
    rublesAmountAltState: MutableState<Long>,
    context: Context,
    calendar: WorkCalendar,
    date: LocalDate,
    input: String
) {
    // This mirrors `onRublesInput`, but writes to the separate alt text and amount states.
    val text = WorkMoney.sanitizeRublesInput(input)
    writeRublesTextAlt(rublesTextAltState, text)

    val minor = WorkMoney.parseRublesInput(text)
    val amount = minor ?: 0L
    writeRublesAmountAlt(rublesAmountAltState, amount)

    scope.launch {
        launchRublesSaveAlt(context, calendar, date, amount)
    }
}

private fun onRebuildConfirm(
    scope: CoroutineScope,
    rebuildModeState: MutableState<WorkScheduleRebuildMode?>,
    mode: WorkScheduleRebuildMode,
    context: Context,
    calendar: WorkCalendar,
    date: LocalDate,
    onClose: () -> Unit,
    entryState: MutableState<*>,
    existsState: MutableState<*>
) {
    // The pending mode is cleared before the rebuild starts, so the confirmation closes even while
    // the rebuild is running.
    writeRebuildMode(rebuildModeState, null)

    scope.launch {
        launchRebuild(mode, context, calendar, date, onClose, entryState, existsState)
    }
}

private fun onVacationSave(
    scope: CoroutineScope,
    context: Context,
    calendar: WorkCalendar,
    vacationsState: MutableState<*>,
    vacation: WorkVacationEntry,
    previous: WorkVacationEntry?
) {
    scope.launch {
        launchVacationSave(context, calendar, vacation, previous, vacationsState)
    }
}

private fun onVacationDelete(
    scope: CoroutineScope,
    context: Context,
    calendar: WorkCalendar,
    vacationsState: MutableState<*>,
    vacation: WorkVacationEntry
) {
    scope.launch {
        launchVacationDelete(context, calendar, vacation, vacationsState)
    }
}
