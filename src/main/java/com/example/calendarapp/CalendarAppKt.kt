package com.example.calendarapp

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.calendarapp.core.models_calendar.BaseCalendar
import com.example.calendarapp.core.notifications.ReminderOpenRequest
import com.example.calendarapp.widget.WidgetOpenRequest
import com.example.calendarapp.widget.WidgetPinSuccessNotice
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Small helpers that read and write Compose state holders used by the calendar app's composables.
private fun launchCalendarAppBackgroundTask5(scope: CoroutineScope, context: Context) {
// Returns before the task runs. The job is cancelled along with the scope, and the context stays
// referenced until the task finishes or is cancelled.
scope.launch {
ensureArchivedFilesSemantics(context)
}
}
/**
 * Reading value during composition subscribes the caller, so a later write recomposes it. Reading
 * outside composition sets up no subscription.
 */
private fun readIntState10(state: MutableState<Int>): Int {
return state.value
}
/**
 * Every composable that read this state is invalidated by the write, so avoid writing during
 * composition to prevent recomposition loops.
 */
private fun writeIntState11(state: MutableState<Int>, value: Int) { state.value = value }
private fun readStringState13(state: MutableState<String>): String {
return state.value
}
private fun readBaseCalendarState16(state: MutableState<BaseCalendar?>): BaseCalendar? {
return state.value
}
private fun readBaseCalendarState19(state: MutableState<BaseCalendar?>): BaseCalendar? {
return state.value
}
private fun readStringState22(state: MutableState<String>): String {
return state.value
}
/**
 * Null can be held and is returned unchanged, so callers must handle it rather than assume a
 * number.
 */
private fun readIntState25(state: MutableState<Int?>): Int? {
return state.value
}
private fun readIntState28(state: MutableState<Int?>): Int? {
return state.value
}
private fun readIntState31(state: MutableState<Int?>): Int? {
return state.value
}
private fun readBooleanState34(state: MutableState<Boolean>): Boolean {
return state.value
}
private fun writeBooleanState35(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readIntState37(state: MutableState<Int>): Int {
return state.value
}
private fun writeIntState38(state: MutableState<Int>, value: Int) { state.value = value }
private fun readStringState40(state: MutableState<String>): String {
return state.value
}
private fun readFileState43(state: MutableState<File?>): File? {
return state.value
}
private fun readWidgetOpenRequestState46(state: MutableState<WidgetOpenRequest?>): WidgetOpenRequest? {
return state.value
}
private fun readReminderOpenRequestState49(state: MutableState<ReminderOpenRequest?>): ReminderOpenRequest? {
return state.value
}
private fun readWidgetPinSuccessNoticeState52(state: MutableState<WidgetPinSuccessNotice?>): WidgetPinSuccessNotice? {
return state.value
}
private fun readBooleanState55(state: MutableState<Boolean>): Boolean {
return state.value
}
private fun writeBooleanState56(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readBooleanState58(state: MutableState<Boolean>): Boolean {
return state.value
}
private fun writeBooleanState59(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readBooleanState61(state: MutableState<Boolean>): Boolean {
return state.value
}
private fun writeBooleanState62(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * intValue reads the primitive directly, avoiding the boxing that MutableState<Int>.value incurs.
 */
private fun readIntState64(state: MutableIntState): Int {
return state.intValue
}
private fun readIntState67(state: MutableIntState): Int {
return state.intValue
}
private fun readIntState70(state: MutableIntState): Int {
return state.intValue
}
private fun readBooleanState73(state: MutableState<Boolean>): Boolean {
return state.value
}
private fun writeBooleanState74(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readStringState76(state: MutableState<String>): String {
return state.value
}
private fun readStringState79(state: MutableState<String>): String {
return state.value
}
