package com.example.calendarapp.core.ui.overlays.day_actions

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.calendarapp.core.models_calendar.WorkCalendar
import com.example.calendarapp.core.models_calendar.WorkCustomSchedulePart
import com.example.calendarapp.core.models_calendar.WorkVacationEntry
import com.example.calendarapp.core.models_calendar.work_logic.WorkCustomScheduleCalculator
import com.example.calendarapp.core.models_calendar.work_logic.WorkMoney
import com.example.calendarapp.core.models_calendar.work_logic.WorkScheduleCalculator
import com.example.calendarapp.core.ui.reminders.DateOnlyWheelPicker
import com.example.calendarapp.core.ui.theme.AppChromeTheme
import java.time.LocalDate
import java.time.format.DateTimeFormatter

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

private fun onVacationDialogDismiss(onDismiss: () -> Unit, visibleState: MutableState<Boolean>) {
    // Hides the dialog before notifying the caller, so the callback sees it already closed.
    visibleState.value = false
    onDismiss()
}

private fun onVacationEntrySelected(
    entry: WorkVacationEntry?,
    onSelectionChange: (WorkVacationEntry) -> Unit,
    visibleState: MutableState<Boolean>
) {
    // The dialog is hidden even when no entry was chosen; a null entry only closes it.
    visibleState.value = false
    entry?.let(onSelectionChange)
}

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
            selectedDate = date,
            onDateChange = onDateChange,
            modifier = Modifier.weight(1f)
        )
    }
}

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

private val workVacationDateFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")

/**
 * Reads back the dd.MM.yyyy form shown in the inputs; any parse failure yields null, so callers
 * must handle null.
 */
private fun parseVacationInputDate(value: String): LocalDate? =
    runCatching { LocalDate.parse(value, workVacationDateFormatter) }.getOrNull()

private fun formatVacationInputDate(raw: String): String {
    // Raw values are ISO dates; anything unparseable is shown unchanged rather than dropped.
    val date = runCatching { LocalDate.parse(raw) }.getOrNull() ?: return raw
    return date.format(workVacationDateFormatter)
}

private fun formatVacationRange(startRaw: String, endRaw: String): String {
    val start = runCatching { LocalDate.parse(startRaw) }.getOrNull()
    val end = runCatching { LocalDate.parse(endRaw) }.getOrNull()
    // If either end fails to parse, both raw strings are shown, so the range is never
    // half-formatted.
    return if (start != null && end != null) {
        "${start.format(workVacationDateFormatter)} - ${end.format(workVacationDateFormatter)}"
    } else "$startRaw - $endRaw"
}

private fun workShiftOptions(calendar: WorkCalendar): List<WorkShiftOption> =
    if (WorkScheduleCalculator.isDayNightSchedule(calendar)) {
        // Day/night schedules offer three shift choices; every other schedule has only working and
        // off.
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

private fun customPartOptions(parts: List<WorkCustomSchedulePart>): List<WorkCustomPartOption> =
    parts.mapIndexed { index, part ->
        WorkCustomPartOption(index, WorkCustomScheduleCalculator.safeTitle(part, index), part.color)
    }
