package com.example.calendarapp.core.ui.overlays.day_actions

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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.calendarapp.core.models_calendar.WorkCalendar
import com.example.calendarapp.core.models_calendar.WorkVacationEntry
import com.example.calendarapp.core.models_calendar.work_logic.WorkMoney
import com.example.calendarapp.core.models_calendar.work_logic.WorkScheduleCalculator
import com.example.calendarapp.core.models_calendar.work_logic.WorkVacationCalculator
import com.example.calendarapp.core.ui.components.AppDialogTone
import com.example.calendarapp.core.ui.components.AppConfirmationDialog
import com.example.calendarapp.core.ui.theme.AppChromeTheme
import java.time.LocalDate

// Vacation dialog of the work day action card: date range, paid flag and amount with the
// derived income, plus confirmations before leaving unsaved changes or deleting the entry.
@Composable
private fun WorkVacationDialog(
    date: LocalDate,
    entry: WorkVacationEntry?,
    calendar: WorkCalendar?,
    firstWorkDay: LocalDate?,
    futureRebuildDays: List<LocalDate>,
    workShiftOverrideMap: Map<String, WorkScheduleCalculator.ShiftType>,
    workCustomPartOverrideMap: Map<String, Int>,
    onDismiss: () -> Unit,
    onSave: (WorkVacationEntry, WorkVacationEntry?) -> Unit,
    onDelete: (WorkVacationEntry) -> Unit
) {
    val colors = AppChromeTheme.colors
    // A stored start date that fails to parse falls back to the tapped day, as does a new entry
    // with no stored dates.
    val initialStartDate = remember(entry, date) { entry?.startDate?.let { raw -> runCatching { LocalDate.parse(raw) }.getOrDefault(date) } ?: date }
    val initialEndDate = remember(entry, date) { entry?.endDate?.let { raw -> runCatching { LocalDate.parse(raw) }.getOrDefault(date) } ?: date }
    var startDate by remember(entry, date) { mutableStateOf(initialStartDate) }
    var endDate by remember(entry, date) { mutableStateOf(initialEndDate) }
    var isPaid by remember(entry) { mutableStateOf(entry?.isPaid ?: false) }
    // A saved manual amount counts as already touched, so the auto-sync effect below never
    // overwrites it when the dialog opens.
    var amountTouched by remember(entry) { mutableStateOf(entry?.manualIncome != null) }
    var amountText by remember(entry) {
        mutableStateOf(
            when {
                entry?.manualIncome != null -> WorkMoney.formatRublesForInput(entry.manualIncome)
                // This branch runs only when manualIncome is null, so it always shows the stored
                // autoIncome.
                entry?.isPaid == true -> WorkMoney.formatRublesForInput(entry.manualIncome ?: entry.autoIncome)
                else -> "0"
            }
        )
    }
    // Kept as a state holder, not only a delegate, so requestDismiss receives the holder itself
    // rather than a copied Boolean.
    val saveConfirmState = remember(entry, date) { mutableStateOf(false) }
    var saveConfirm by saveConfirmState
    var deleteConfirm by remember(entry, date) { mutableStateOf(false) }
    // Each input of the calculation is a key, so the auto amount is recomputed whenever the range,
    // schedule or overrides change. An unpaid vacation skips the calculator and yields 0.
    val autoIncome = remember(startDate, endDate, isPaid, calendar, firstWorkDay, futureRebuildDays, workShiftOverrideMap, workCustomPartOverrideMap) {
        if (!isPaid) 0L else WorkVacationCalculator.calculateAutoIncome(
            startDate = startDate,
            endDate = endDate,
            calendar = calendar,
            firstWorkDay = firstWorkDay,
            futureRebuildDays = futureRebuildDays,
            workShiftOverrideMap = workShiftOverrideMap,
            workCustomPartOverrideMap = workCustomPartOverrideMap
        )
    }
    // Until the user types an amount, the field follows the computed auto income, or "0" when
    // unpaid. After the first edit, recalculations leave the typed text alone.
    LaunchedEffect(autoIncome, isPaid, amountTouched) {
        if (!amountTouched) amountText = if (isPaid) WorkMoney.formatRublesForInput(autoIncome) else "0"
    }
    val initialPaid = entry?.isPaid == true
    // Mirrors how amountText is first filled (manual, else auto when paid, else 0), so an
    // untouched paid dialog compares equal to its entry.
    val initialAmount = entry?.manualIncome ?: if (initialPaid) entry?.autoIncome ?: 0L else 0L
    // Text that does not parse counts as 0 for change detection.
    val parsedAmount = WorkMoney.parseRublesInput(amountText) ?: 0L
    // The amount is compared only while paid. Edits made and then hidden by switching pay off do
    // not count as changes. For example, a paid entry with manual income 5000 reopened showing
    // "5000" has no changes.
    val hasChanges = startDate != initialStartDate || endDate != initialEndDate || isPaid != initialPaid || (isPaid && parsedAmount != initialAmount)
    BackHandler(enabled = true) {
        requestDismiss(hasChanges, onDismiss, saveConfirmState)
    }
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Tapping the scrim goes through the same unsaved-changes check as back, Close and Cancel.
        Box(modifier = Modifier.matchParentSize().background(Color.Black.copy(alpha = 0.30f)).clickable { requestDismiss(hasChanges, onDismiss, saveConfirmState) })
        Surface(modifier = Modifier.align(Alignment.TopCenter).padding(start = 12.dp, end = 12.dp, top = 20.dp, bottom = 12.dp).fillMaxWidth().height(560.dp), shape = RoundedCornerShape(10.dp), color = colors.menuSurface, shadowElevation = 12.dp) {
            val context = LocalContext.current
            Column(modifier = Modifier.fillMaxSize()) {
                Row(modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 10.dp, bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(text = "Отпуск", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = colors.dayText)
                        // The date subtitle is shown only for a single-day range.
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
                    // Months go to the picker zero-based: March is passed as 2. Picking a start
                    // after the current end moves the end to the same day, so the range never
                    // inverts.
                    Row(verticalAlignment = Alignment.CenterVertically) { Text(text = "Начало", color = colors.mutedText, fontSize = 12.sp, modifier = Modifier.padding(end = 12.dp)); WorkValueButton(value = WorkCalendarHelpers.formatPrettyDate(startDate), colors = colors, modifier = Modifier.weight(1f), onClick = { WorkCalendarHelpers.showDatePicker(context = context, initialYear = startDate.year, initialMonth = startDate.monthValue - 1, initialDay = startDate.dayOfMonth) { pickedDate -> startDate = pickedDate; if (endDate.isBefore(pickedDate)) endDate = pickedDate } }) }
                    // minDate keeps the end from being picked before the start.
                    Row(verticalAlignment = Alignment.CenterVertically) { Text(text = "Конец", color = colors.mutedText, fontSize = 12.sp, modifier = Modifier.padding(end = 12.dp)); WorkValueButton(value = WorkCalendarHelpers.formatPrettyDate(endDate), colors = colors, modifier = Modifier.weight(1f), onClick = { WorkCalendarHelpers.showDatePicker(context = context, initialYear = endDate.year, initialMonth = endDate.monthValue - 1, initialDay = endDate.dayOfMonth, minDate = startDate) { pickedDate -> endDate = pickedDate } }) }
                    HorizontalDivider(color = colors.borderSoft)
                    Row(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).clickable { isPaid = !isPaid }.padding(horizontal = 14.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(text = "Отпуск оплачиваемый", color = colors.dayText, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                            Text(text = "Если включено — сумма за отпуск пойдёт в общий итог по часам смен", color = colors.mutedText, fontSize = 10.sp)
                        }
                        // The whole row toggles isPaid. A null callback keeps the switch from
                        // toggling a second time.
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
                        Text(
                            text = "Авто: ${WorkCalendarHelpers.formatRubAmountPlain(autoIncome)}₽",
                            color = colors.mutedText,
                            fontSize = 10.sp
                        )
                    }
                    // Delete is offered only for an existing entry.
                    if (entry != null) TextButton(onClick = { deleteConfirm = true }, modifier = Modifier.align(Alignment.End)) { Text("Удалить отпуск", color = WorkCalendarHelpers.WorkAccent, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
                }
                // Pushes the action buttons to the bottom of the fixed 560dp surface.
                Spacer(modifier = Modifier.weight(1f))
                HorizontalDivider(color = colors.borderSoft)
                Row(modifier = Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    OutlinedButton(onClick = { requestDismiss(hasChanges, onDismiss, saveConfirmState) }, modifier = Modifier.weight(1f)) { Text("Отмена", color = colors.mutedText, fontSize = 12.sp) }
                    // Any non-blank amount on a paid vacation is stored as manualIncome, even when
                    // it equals the auto value. The previous entry is passed along with the new
                    // one so the caller can tell an edit from a new entry.
                    Button(onClick = { onSave(WorkVacationEntry(workplaceId = entry?.workplaceId ?: "", startDate = startDate.toString(), endDate = endDate.toString(), isPaid = isPaid, manualIncome = if (isPaid && amountText.isNotBlank()) WorkMoney.parseRublesInput(amountText) else null, autoIncome = if (isPaid) autoIncome else 0L, updatedAt = System.currentTimeMillis()), entry) }, modifier = Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = colors.accentSoft, contentColor = colors.dayText)) { Text("Сохранить", fontSize = 12.sp, fontWeight = FontWeight.Bold) }
                }
            }
        }
    }

    // The flag is cleared before dismissing, so the confirmation does not stay open alongside the
    // closing dialog.
    AppConfirmationDialog(saveConfirm, "Выйти без сохранения?", "Изменения отпуска будут потеряны.", "Выйти", "Остаться", AppDialogTone.Destructive, {
        saveConfirm = false
        onDismiss()
    }, { saveConfirm = false })

    AppConfirmationDialog(deleteConfirm, "Удалить отпуск?", "Запись об отпуске будет удалена без восстановления.", "Удалить", "Отмена", AppDialogTone.Destructive, {
        deleteConfirm = false
        // This guard mirrors the delete button being shown only when an entry exists.
        if (entry != null) onDelete(entry)
    }, { deleteConfirm = false })
}
