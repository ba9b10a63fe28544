package com.example.calendarapp.core.ui.overlays.day_actions

import androidx.compose.runtime.MutableState
import com.example.calendarapp.core.models_calendar.WorkVacationEntry
import com.example.calendarapp.core.models_calendar.work_logic.WorkMoney
import com.example.calendarapp.core.models_calendar.work_logic.WorkVacationCalculator
import java.time.LocalDate

// Helpers for the work vacation dialog: the dismiss request handler and the function that
// builds and saves a vacation entry from the dialog's state.

// With unsaved changes the discard confirmation is shown instead of closing right away.
internal fun requestDismiss(
    hasChanges: Boolean,
    onDismiss: () -> Unit,
    discardConfirmState: MutableState<Boolean>,
) {
    if (hasChanges) {
        discardConfirmState.value = true
    } else {
        onDismiss()
    }
}

private fun saveVacation(
    baseAmount: Long,
    onSave: (WorkVacationEntry, WorkVacationEntry) -> Unit,
    initialEntry: WorkVacationEntry,
    startDateState: MutableState<LocalDate>,
    endDateState: MutableState<LocalDate>,
    isPaidState: MutableState<Boolean>,
    rublesTextState: MutableState<String>,
) {
    val (start, end) = WorkVacationCalculator
        .normalizeRange(startDateState.value, endDateState.value)
    // An unparsable amount counts as zero.
    val resolvedAmount = if (isPaidState.value) {
        WorkMoney.parseRublesInput(rublesTextState.value) ?: 0L
    } else {
        0L
    }
    // An override is kept only for a paid vacation whose amount differs from the base. With base
    // 500000, input resolving to 500000 stores null and 450000 stores 450000. An unparsable paid
    // amount becomes a zero override unless the base is zero.
    val override =
        if (isPaidState.value && resolvedAmount != baseAmount) {
            resolvedAmount
        } else {
            null
        }
    // Dates are stored as ISO yyyy-MM-dd strings. Unpaid entries get a zero base and no override.
    val entry = WorkVacationEntry(
        startDate = start.toString(),
        endDateInclusive = end.toString(),
        isPaid = isPaidState.value,
        baseAmountCents = if (isPaidState.value) baseAmount else 0L,
        amountCentsOverride = override,
    )
    onSave(entry, initialEntry)
}
