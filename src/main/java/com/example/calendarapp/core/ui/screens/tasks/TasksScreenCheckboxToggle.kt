/*
 * Adapts a checkbox callback that takes a row index and a checked flag into a call to
 * handleCheckboxToggle, supplying the screen's focus, keyboard, editor-list and task-state
 * holders. Each holder is passed as the same MutableState or MutableLongState reference, so values
 * written inside handleCheckboxToggle are visible to the rest of the screen. state, selectedList,
 * scope and context are fixed when the object is built.
 */
package com.example.calendarapp.core.ui.screens.tasks

import android.content.Context

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.example.calendarapp.core.data.TaskListEntry
import com.example.calendarapp.core.data.TasksState

import kotlinx.coroutines.CoroutineScope

internal class TasksScreenCheckboxToggle(
    private val editorItems: MutableState<List<EditableTaskItem>>,
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
    private val focusRequest: MutableState<TaskFocusRequest?>,
    private val pendingInitialFocus: MutableState<TaskFocusTarget?>,
    private val textFieldsCanFocus: MutableState<Boolean>,
    private val suppressImePadding: MutableState<Boolean>,
    private val keyboardCollapseRequest: MutableLongState,
    private val state: TasksState,
    private val selectedList: TaskListEntry,
    private val scope: CoroutineScope,
    private val localState: MutableState<TasksState?>,
    private val focusRequestCounter: MutableLongState,
    private val context: Context,
) : (Int, Boolean) -> Unit {
    /**
     * index and checked come from the row, and every other argument is a captured holder or value.
     * A new instance is needed when state or selectedList changes.
     */
    override fun invoke(index: Int, checked: Boolean) {
        handleCheckboxToggle(
            editorItems = editorItems,
            focusManager = focusManager,
            keyboardController = keyboardController,
            focusRequest = focusRequest,
            pendingInitialFocus = pendingInitialFocus,
            textFieldsCanFocus = textFieldsCanFocus,
            suppressImePadding = suppressImePadding,
            keyboardCollapseRequest = keyboardCollapseRequest,
            state = state,
            selectedList = selectedList,
            scope = scope,
            localState = localState,
            focusRequestCounter = focusRequestCounter,
            context = context,
            index = index,
            checked = checked,
        )
    }
}
