package com.example.calendarapp.core.ui.overlays.day_actions

import androidx.compose.runtime.MutableState
import com.example.calendarapp.core.models_calendar.work_logic.WorkScheduleCalculator
import java.time.LocalDate

// Small state readers and writers for the work day action card.

private fun readSelectedDate(state: MutableState<LocalDate>): LocalDate = state.value

private fun readSelectedDates(state: MutableState<List<LocalDate>>): List<LocalDate> = state.value

private fun readRebuildMode(state: MutableState<WorkScheduleRebuildMode>): WorkScheduleRebuildMode =
    state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

/**
 * Any composable or snapshot observer that read this state through these helpers is updated after
 * a write, because the helpers go straight to state.value.
 */
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShiftType(
    state: MutableState<WorkScheduleCalculator.ShiftType>
): WorkScheduleCalculator.ShiftType = state.value

/**
 * A null index is returned as is, so callers must handle it before indexing.
 */
private fun readSelectedIndex(state: MutableState<Int?>): Int? = state.value

private fun readCount(state: MutableState<Int>): Int = state.value

private fun writeCount(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readTotal(state: MutableState<Int>): Int = state.value

private fun writeTotal(state: MutableState<Int>, value: Int) {
    state.value = value
}

/**
 * Null is passed through unchanged, as with the selected index.
 */
private fun readPendingIndex(state: MutableState<Int?>): Int? = state.value

private fun readTimestamp(state: MutableState<Long>): Long = state.value

private fun writeTimestamp(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun readDeadline(state: MutableState<Long>): Long = state.value

private fun writeDeadline(state: MutableState<Long>, value: Long) {
    state.value = value
}

private fun readLabel(state: MutableState<String>): String = state.value

private fun readNote(state: MutableState<String>): String = state.value
