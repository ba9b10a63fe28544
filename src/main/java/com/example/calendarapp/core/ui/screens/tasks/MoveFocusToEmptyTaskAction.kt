/*
 * Binds editor, focus, persistence and Android context state into a no-argument callback that runs
 * moveFocusToEmptyTask. The MutableState holders are read when it is invoked, so callers see
 * current values. state and selectedList are plain values fixed when the object is built.
 */
package com.example.calendarapp.core.ui.screens.tasks

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.example.calendarapp.core.data.TaskListEntry
import com.example.calendarapp.core.data.TasksState
import kotlinx.coroutines.CoroutineScope

private class MoveFocusToEmptyTaskAction(
    private val editorItems: MutableState<List<EditableTaskItem>>,
    private val suppressImePadding: MutableState<Boolean>,
    private val focusRequestCounter: MutableLongState,
    private val focusRequest: MutableState<TaskFocusRequest?>,
    private val state: TasksState,
    private val selectedList: TaskListEntry,
    private val scope: CoroutineScope,
    private val localState: MutableState<TasksState>,
    private val context: Context
) : () -> Unit {
    /**
     * Arguments go through in constructor order. A changed task state or list needs a new
     * instance, because these fields are never refreshed.
     */
    override fun invoke() {
        moveFocusToEmptyTask(
            editorItems,
            suppressImePadding,
            focusRequestCounter,
            focusRequest,
            state,
            selectedList,
            scope,
            localState,
            context
        )
    }
}
