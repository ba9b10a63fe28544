/*
 * Lays out the editing card for one day of a work calendar, plus two helpers used by the vacation
 * dialog. WorkDayActionCardContent renders values and MutableState holders passed in by its
 * caller. It routes every user action to outside handlers such as onSetFirstWorkDay,
 * onShiftTypeSelected, onPartSelected and the counter and input handlers, handing them the same
 * state objects it reads, so anything they write shows up on the next recomposition. The rebuild
 * and vacation buttons only set rebuildMode or showVacationDialog, so acting on those choices is
 * left to whoever observes those states. requestDismiss decides whether the dialog may close at
 * once, and saveVacation builds a WorkVacationEntry from the dialog's states and passes it, with
 * the entry the dialog started from, to onSave.
 */
package com.example.calendarapp.core.ui.overlays.day_actions

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.calendarapp.core.models_calendar.WorkCalendar
import com.example.calendarapp.core.models_calendar.WorkCustomSchedulePart
import com.example.calendarapp.core.models_calendar.WorkVacationEntry
import com.example.calendarapp.core.models_calendar.work_logic.WorkCustomScheduleCalculator
import com.example.calendarapp.core.models_calendar.work_logic.WorkMoney
import com.example.calendarapp.core.models_calendar.work_logic.WorkScheduleCalculator
import com.example.calendarapp.core.ui.theme.AppChromeColors
import kotlinx.coroutines.CoroutineScope
import java.time.LocalDate
import com.example.calendarapp.core.models_calendar.work_logic.WorkVacationCalculator

// Body of the day action card: the date header, the start-of-schedule button,
// the custom part or shift pickers, the work hour and overtime counters, the two input
// fields, the day's income and the action buttons.
@Composable
internal fun WorkDayActionCardContent(
    onClose: () -> Unit,
    colors: AppChromeColors,
    date: LocalDate,
    calendar: WorkCalendar?,
    canSetStart: Boolean,
    coroutineScope: CoroutineScope,
    context: Context,
    firstWorkDayState: MutableState<LocalDate?>,
    futureRebuildDaysState: MutableState<List<LocalDate>>,
    isCustom: Boolean,
    customParts: List<WorkCustomSchedulePart>,
    currentPart: WorkCustomScheduleCalculator.ResolvedPart?,
    selectedPart: WorkCustomScheduleCalculator.ResolvedPart?,
    selectedPartIndex: MutableState<Int?>,
    workHoursOverrideState: MutableState<Int?>,
    workHoursState: MutableState<Int>,
    vacationEntry: WorkVacationEntry?,
    selectedShiftType: WorkScheduleCalculator.ShiftType,
    currentShiftType: WorkScheduleCalculator.ShiftType,
    selectedShiftTypeState: MutableState<WorkScheduleCalculator.ShiftType?>,
    defaultWorkHours: Int,
    previewAmount: Long,
    rebuildMode: MutableState<WorkScheduleRebuildMode?>,
    showVacationDialog: MutableState<Boolean>,
    defaultHours: Int,
    isStandardSchedule: Boolean,
    overtimeHours: MutableState<Int>,
    extraIncomeTextState: MutableState<String>,
    extraIncomeState: MutableState<Long>,
    expenseTextState: MutableState<String>,
    expenseState: MutableState<Long>,
) {
    // The Box lets the close button sit over the scrolling column's top-right corner instead of
    // taking space inside it.
    Box(modifier = Modifier.fillMaxSize()) {
        // Remembered so the scroll position survives the recompositions that the counters, pickers
        // and text fields trigger.
        val scrollState = rememberScrollState()
        // Padding comes after verticalScroll in the modifier chain, so it belongs to the scrolled
        // content and scrolls with it rather than framing a fixed viewport.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(horizontal = 20.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // fillMaxWidth is what lets TextAlign.Center center the date across the whole card;
            // without it the text would only be as wide as its content.
            Text(
                text = date.format(workDateFormatter),
                color = colors.secondaryText,
                fontSize = 16.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 14.dp),
            )

            // With no calendar, only the date and this error text are shown. In the else branch
            // calendar is smart-cast to WorkCalendar, which every handler call below relies on.
            if (calendar == null) {
                Text("Неизвестный тип календаря", color = Color.Red)
            } else {
                // The start button shows only while no start date is pending. Once
                // firstWorkDayState holds a date, the editing controls below replace it, even if
                // canSetStart is still true.
                if (canSetStart && firstWorkDayState.value == null) {
                    // Besides the calendar and date, onSetFirstWorkDay gets onClose and both state
                    // holders, so it can record the chosen start and close the card itself.
                    OutlinedButton(
                        onClick = { onSetFirstWorkDay(coroutineScope, context, calendar, date, onClose, firstWorkDayState, futureRebuildDaysState) },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.outlinedButtonColors(
                            containerColor = colors.surface,
                            contentColor = colors.primaryText,
                        ),
                        border = ButtonDefaults.outlinedButtonBorder,
                    ) {
                        // The label depends only on isCustom: custom schedules set the start of
                        // their first part, and other schedules add a first work day.
                        Text(
                            if (isCustom) {
                                "Назначить начало графика"
                            } else {
                                "Добавить первый рабочий день"
                            }
                        )
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                    // The hint under the button follows the same isCustom choice as the label
                    // above it.
                    Text(
                        text = if (isCustom) {
                            "Выбранный день станет началом первой части своего графика."
                        } else {
                            "Первый рабочий день считается дневной сменой."
                        },
                        color = colors.secondaryText,
                        fontSize = 13.sp,
                    )
                } else {
                    // Non-custom calendars pick a shift type for the day, and custom calendars
                    // pick one of their configured parts; both paths go through handlers that also
                    // get the hour states.
                    if (!isCustom) {
                        // The buttons highlight selectedShiftType. onShiftTypeSelected also gets
                        // currentShiftType and defaultWorkHours, along with the states it may
                        // update.
                        WorkShiftSegmentedButtons(
                            options = workShiftOptions(calendar),
                            selected = selectedShiftType,
                            onSelect = { shiftType ->
                                onShiftTypeSelected(currentShiftType, vacationEntry, defaultWorkHours, coroutineScope, selectedShiftTypeState, workHoursOverrideState, workHoursState, context, calendar, date, shiftType)
                            },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    } else {
                        // Both checks are needed: currentPart.index is read without a null check
                        // below, and the option list is built from customParts, so an empty list
                        // would leave nothing to choose.
                        if (customParts.isNotEmpty() && currentPart != null) {
                            // A pending selection wins over the resolved part. For example, if
                            // selectedPart is null and currentPart.index is 2, button 2 is
                            // highlighted; once selectedPart has index 0, button 0 is.
                            WorkCustomPartSegmentedButtons(
                                options = customPartOptions(customParts),
                                selectedIndex = selectedPart?.index ?: currentPart.index,
                                onSelect = { index ->
                                    onPartSelected(currentPart, customParts, vacationEntry, coroutineScope, selectedPartIndex, workHoursOverrideState, workHoursState, context, calendar, date, index)
                                },
                            )
                        } else {
                            // Shown when the calendar is custom but has no parts, or no part could
                            // be resolved for this day.
                            Text(
                                text = "Настройте части своего графика на экране редактирования календаря.",
                                color = colors.secondaryText,
                                fontSize = 13.sp,
                            )
                        }
                    }

                    Spacer(modifier = Modifier.height(12.dp))

                    // The two counters split the row equally through weight(1f) each.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The two buttons call different handlers with different inputs. Decrease
                        // gets defaultHours and the override state, while increase also gets
                        // isStandardSchedule, selectedShiftType and selectedShiftTypeState, so
                        // raising hours can touch the shift selection. Note that these receive
                        // defaultHours, while shift selection receives defaultWorkHours.
                        WorkCounterField(
                            title = "Часы работы",
                            value = workHoursState.value,
                            onDecrease = { onHoursDecrement(coroutineScope, workHoursState, defaultHours, context, calendar, date, workHoursOverrideState) },
                            onIncrease = { onHoursIncrement(isStandardSchedule, selectedShiftType, coroutineScope, workHoursState, selectedShiftTypeState, context, calendar, date, defaultHours, workHoursOverrideState) },
                            modifier = Modifier.weight(1f),
                        )
                        // Custom schedules have no overtime counter. The weighted spacer takes the
                        // second half of the row so the hours counter keeps half the width instead
                        // of stretching across it.
                        if (isCustom) {
                            Spacer(modifier = Modifier.weight(1f))
                        } else {
                            // The overtime counter reads overtimeHours and passes the same state
                            // to both handlers, which are the only places it is changed from this
                            // card.
                            WorkCounterField(
                                title = "Переработки",
                                value = overtimeHours.value,
                                onDecrease = { onOvertimeDecrement(coroutineScope, overtimeHours, context, calendar, date) },
                                onIncrease = { onOvertimeIncrement(coroutineScope, overtimeHours, context, calendar, date) },
                                modifier = Modifier.weight(1f),
                            )
                        }
                    }

                    Spacer(modifier = Modifier.height(12.dp))

                    // Both fields are fixed at 58dp high and single-line. KeyboardType.Decimal
                    // only chooses the on-screen keyboard and does not restrict the text, so any
                    // input still reaches the handlers, and turning it into a number is their job.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The extra income field shows extraIncomeTextState. onExtraIncomeInput
                        // gets both extraIncomeTextState and extraIncomeState, so any change to how
                        // the text is kept must update both states.
                        OutlinedTextField(
                            value = extraIncomeTextState.value,
                            onValueChange = { onExtraIncomeInput(coroutineScope, extraIncomeTextState, extraIncomeState, context, calendar, date, it) },
                            modifier = Modifier
                                .weight(1f)
                                .height(58.dp),
                            textStyle = MaterialTheme.typography.bodyMedium.copy(fontSize = 16.sp, lineHeight = 18.sp),
                            label = { Text("Доп. доход") },
                            colors = workFieldColors(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            singleLine = true,
                        )
                        // Same pattern for the expense, using expenseTextState and
                        // expenseState.
                        OutlinedTextField(
                            value = expenseTextState.value,
                            onValueChange = { onExpenseInput(coroutineScope, expenseTextState, expenseState, context, calendar, date, it) },
                            modifier = Modifier
                                .weight(1f)
                                .height(58.dp),
                            textStyle = MaterialTheme.typography.bodyMedium.copy(fontSize = 16.sp, lineHeight = 18.sp),
                            label = { Text("Доп. расход") },
                            colors = workFieldColors(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            singleLine = true,
                        )
                    }

                    Spacer(modifier = Modifier.height(14.dp))
                    // previewAmount arrives ready-made. Nothing here recomputes it from the hours,
                    // overtime or inputs above, so it changes only when the caller passes a new
                    // value.
                    Text(
                        text = "Общий доход за день: " + WorkMoney.formatRubles(previewAmount),
                        color = colors.primaryText,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                    )

                    Spacer(modifier = Modifier.height(8.dp))

                    // Only records FULL in rebuildMode, and the card neither rebuilds nor closes
                    // here.
                    OutlinedButton(
                        onClick = { rebuildMode.value = WorkScheduleRebuildMode.FULL },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.outlinedButtonColors(
                            containerColor = colors.surface,
                            contentColor = colors.primaryText,
                        ),
                        border = ButtonDefaults.outlinedButtonBorder,
                    ) {
                        Text("Рассчитать весь график")
                    }

                    Spacer(modifier = Modifier.height(8.dp))

                    // Like the button above, but records FUTURE.
                    OutlinedButton(
                        onClick = { rebuildMode.value = WorkScheduleRebuildMode.FUTURE },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.outlinedButtonColors(
                            containerColor = colors.surface,
                            contentColor = colors.primaryText,
                        ),
                        border = ButtonDefaults.outlinedButtonBorder,
                    ) {
                        Text("Только будущие дни")
                    }

                    Spacer(modifier = Modifier.height(8.dp))

                    // Only flips showVacationDialog, and the dialog itself is shown by whoever
                    // observes that state.
                    OutlinedButton(
                        onClick = { showVacationDialog.value = true },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.outlinedButtonColors(
                            containerColor = colors.surface,
                            contentColor = colors.primaryText,
                        ),
                        border = ButtonDefaults.outlinedButtonBorder,
                    ) {
                        // The label switches to the edit wording once this day has a vacation
                        // entry.
                        Text(if (vacationEntry == null) "Добавить отпуск" else "Изменить отпуск")
                    }

                    // The summary appears only for days with a vacation entry. It shows the range
                    // via formatVacationRange and whether the vacation is paid.
                    if (vacationEntry != null) {
                        Spacer(modifier = Modifier.height(8.dp))
                        Text(
                            text = "Отпуск: " +
                                formatVacationRange(vacationEntry.startDate, vacationEntry.endDate) +
                                " • " +
                                if (vacationEntry.isPaid) "оплачиваемый" else "не оплачиваемый",
                            color = colors.secondaryText,
                            fontSize = 13.sp,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }

                }
            }
        }
        // Declared after the Column, so it is drawn on top of it in the Box. It calls onClose
        // directly, with no unsaved-changes check.
        IconButton(
            onClick = onClose,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(10.dp)
                .size(22.dp),
        ) {
            // The content description gives the icon-only button a spoken label for accessibility
            // services.
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = "Закрыть",
                tint = colors.iconTint,
            )
        }
    }
}

// Helpers for the work vacation dialog: the dismiss request handler and the function that
// builds and saves a vacation entry from the dialog's state.

// With unsaved changes the discard confirmation is shown instead of closing right away.
internal fun requestDismiss(
    hasChanges: Boolean,
    onDismiss: () -> Unit,
    discardConfirmState: MutableState<Boolean>,
) {
    // With unsaved changes, onDismiss is not called here. The caller must show the discard
    // confirmation while this flag is true, and call onDismiss itself if the user confirms.
    if (hasChanges) {
        discardConfirmState.value = true
    } else {
        onDismiss()
    }
}

/**
 * Reads the dialog states only at call time and does not reset them. The resulting entry goes to
 * onSave together with initialEntry, so the receiver can tell which stored entry is being
 * replaced.
 */
internal fun saveVacation(
    baseAmount: Long,
    onSave: (WorkVacationEntry, WorkVacationEntry) -> Unit,
    initialEntry: WorkVacationEntry,
    startDateState: MutableState<LocalDate>,
    endDateState: MutableState<LocalDate>,
    isPaidState: MutableState<Boolean>,
    rublesTextState: MutableState<String>,
) {
    // Start and end are taken from normalizeRange rather than straight from the states. They are
    // then stored as strings via LocalDate.toString, which gives the ISO yyyy-MM-dd form.
    val (start, end) = WorkVacationCalculator
        .normalizeRange(startDateState.value, endDateState.value)
    // An unparsable amount counts as zero.
    val resolvedAmount = if (isPaidState.value) {
        // parseRublesInput returning null, for example on text it cannot read, gives 0L.
        WorkMoney.parseRublesInput(rublesTextState.value) ?: 0L
    } else {
        // An unpaid vacation always resolves to zero, whatever text is left in the amount field.
        0L
    }
    // A manual amount is kept only when paid and different from baseAmount. With baseAmount 50000,
    // typing 50000 gives null, and typing 60000 gives 60000. Unreadable text resolves to 0, which
    // differs from 50000, so it is stored as a manual amount of 0.
    val override =
        if (isPaidState.value && resolvedAmount != baseAmount) {
            resolvedAmount
        } else {
            null
        }
    // autoIncome always carries baseAmount for paid entries and 0 for unpaid ones, whether or not
    // manualIncome is set.
    val entry = WorkVacationEntry(
        startDate = start.toString(),
        endDate = end.toString(),
        isPaid = isPaidState.value,
        autoIncome = if (isPaidState.value) baseAmount else 0L,
        manualIncome = override,
    )
    // onSave receives the new entry first and the initial entry second.
    onSave(entry, initialEntry)
}
