/*
 * Adapts a text-change callback, which takes a row index with its previous and new TextFieldValue,
 * into a call to handleItemValueChange. The call also receives the editor list, task state, focus
 * request holders and scheduledRemovalId. The MutableState fields are shared references, so
 * changes made inside handleItemValueChange reach the screen, while state, selectedList, scope and
 * context are fixed at construction.
 */
package com.example.calendarapp.core.ui.screens.tasks

import android.content.Context

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

import com.example.calendarapp.core.data.TaskListEntry
import com.example.calendarapp.core.data.TasksState

import kotlinx.coroutines.CoroutineScope

internal class TasksScreenItemValueChange(
    private val editorItems: MutableState<List<EditableTaskItem>>,
    private val state: TasksState,
    private val selectedList: TaskListEntry,
    private val scope: CoroutineScope,
    private val localState: MutableState<TasksState>,
    private val suppressImePadding: MutableState<Boolean>,
    private val focusRequestCounter: MutableLongState,
    private val focusRequest: MutableState<TaskFocusRequest>,
    private val context: Context,
    private val scheduledRemovalId: MutableState<String?>,
) : (Int, TextFieldValue, TextFieldValue) -> Unit {
    /**
     * old is passed as oldValue and updated as updatedValue; swapping them would invert the change
     * that handleItemValueChange sees.
     */
    override fun invoke(index: Int, old: TextFieldValue, updated: TextFieldValue) {
        handleItemValueChange(
            editorItems = editorItems,
            state = state,
            selectedList = selectedList,
            scope = scope,
            localState = localState,
            suppressImePadding = suppressImePadding,
            focusRequestCounter = focusRequestCounter,
            focusRequest = focusRequest,
            context = context,
            scheduledRemovalId = scheduledRemovalId,
            index = index,
            oldValue = old,
            updatedValue = updated,
        )
    }
}
