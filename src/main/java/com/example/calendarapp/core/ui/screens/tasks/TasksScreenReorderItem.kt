/*
 * Adapts a reorder callback, which takes the dragged item's id and the index it is dropped at,
 * into a call to reorderTaskItem. The call also receives the editor list, task state, coroutine
 * scope and focus holders. The MutableState fields are shared references, so updates reach the
 * screen. state and selectedList are fixed at construction, so the handler must be rebuilt to act
 * on newer values.
 */
package com.example.calendarapp.core.ui.screens.tasks

import android.content.Context

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.example.calendarapp.core.data.TaskListEntry
import com.example.calendarapp.core.data.TasksState

import kotlinx.coroutines.CoroutineScope

internal class TasksScreenReorderItem(
    private val editorItems: MutableState<List<EditableTaskItem>>,
    private val state: TasksState,
    private val selectedList: TaskListEntry,
    private val scope: CoroutineScope,
    private val localState: MutableState<TasksState?>,
    private val suppressImePadding: MutableState<Boolean>,
    private val focusRequestCounter: MutableLongState,
    private val focusRequest: MutableState<TaskFocusRequest?>,
    private val context: Context,
) : (String, Int) -> Unit {
    override fun invoke(draggedId: String, targetIndex: Int) {
        reorderTaskItem(
            editorItems = editorItems,
            state = state,
            selectedList = selectedList,
            scope = scope,
            localState = localState,
            suppressImePadding = suppressImePadding,
            focusRequestCounter = focusRequestCounter,
            focusRequest = focusRequest,
            context = context,
            draggedId = draggedId,
            targetIndex = targetIndex,
        )
    }
}
