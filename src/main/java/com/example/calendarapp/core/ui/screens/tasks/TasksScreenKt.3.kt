package com.example.calendarapp.core.ui.screens.tasks

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.example.calendarapp.core.data.TaskListEntry
import com.example.calendarapp.core.data.TasksState
import com.example.calendarapp.core.data.createCustomTaskList
import com.example.calendarapp.core.data.saveTasksState
import com.example.calendarapp.core.ui.overlays.day_actions.CenteredActionCard
import com.example.calendarapp.core.ui.theme.AppChromeColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ── Диалог добавления списка ──────────────────────────────────────────────
@Composable
private fun AddListDialog(
    state: TasksState,
    scope: CoroutineScope,
    context: android.content.Context,
    tasksStateHolder: androidx.compose.runtime.MutableState<TasksState>,
    selectedListIdHolder: androidx.compose.runtime.MutableState<String>,
    isColorPickerShownHolder: androidx.compose.runtime.MutableState<Boolean>,
    isAddListDialogShownHolder: androidx.compose.runtime.MutableState<Boolean>,
    addListNameHolder: androidx.compose.runtime.MutableState<TextFieldValue>,
    addListColorHolder: androidx.compose.runtime.MutableState<String>,
    colors: AppChromeColors,
) {
    CenteredActionCard(
        onDismiss = { requestCloseAddListDialog(addListNameHolder, addListColorHolder, isColorPickerShownHolder, isAddListDialogShownHolder) },
        onConfirm = { addListConfirm(state, scope, addListNameHolder, addListColorHolder, tasksStateHolder, selectedListIdHolder, isAddListDialogShownHolder, context) },
        confirmEnabled = addListName(addListNameHolder).text.isNotBlank(),
    ) {
        Text("Новая вкладка", color = colors.primaryText)
        Column(modifier = Modifier.padding(top = 14.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            OutlinedTextField(
                value = addListName(addListNameHolder), onValueChange = { setAddListName(addListNameHolder, it) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Название вкладки") },
                singleLine = true,
            )
            TaskTabColorPicker(
                selectedColorKey = addListColor(addListColorHolder),
                onColorChange = { setAddListColor(addListColorHolder, it) },
            )
        }
    }
}

// Adds the new list, selects it, resets the dialog input and saves the result in the background.
private fun addListConfirm(
    state: TasksState,
    scope: CoroutineScope,
    addListNameHolder: androidx.compose.runtime.MutableState<TextFieldValue>,
    addListColorHolder: androidx.compose.runtime.MutableState<String>,
    tasksStateHolder: androidx.compose.runtime.MutableState<TasksState>,
    selectedListIdHolder: androidx.compose.runtime.MutableState<String>,
    isAddListDialogShownHolder: androidx.compose.runtime.MutableState<Boolean>,
    context: android.content.Context,
) {
    val newList = createCustomTaskList(
        name = addListName(addListNameHolder).text.trim(),
        colorKey = addListColor(addListColorHolder),
    )
    // The new state is built from the state passed in, not re-read from the holder, and the same
    // object is shown and saved, so the saved snapshot matches what the screen shows.
    val updated = state.copy(lists = state.lists + newList)
    setTasksState(tasksStateHolder, updated)
    // Switches to the new list by its id right after it is added.
    setSelectedListId(selectedListIdHolder, newList.id)
    setAddListDialogShown(isAddListDialogShownHolder, false)
    // Resets the input after a confirm, so the next dialog opens with an empty name and the "sky"
    // color key.
    setAddListName(addListNameHolder, TextFieldValue(""))
    setAddListColor(addListColorHolder, "sky")
    // The state is updated before the save starts, so the UI does not wait on disk; the write runs
    // on the IO dispatcher and saves only this snapshot.
    scope.launch {
        withContext(Dispatchers.IO) { saveTasksState(context, updated) }
    }
}

// ── Диалог удаления списка ────────────────────────────────────────────────
private fun deleteListConfirm(
    entry: TaskListEntry,
    pendingListDeleteHolder: androidx.compose.runtime.MutableState<TaskListEntry?>,
    lists: List<TaskListEntry>,
    state: TasksState,
    selectedListIdHolder: androidx.compose.runtime.MutableState<String>,
    listColorHolder: androidx.compose.runtime.MutableState<String>,
    scope: CoroutineScope,
    tasksStateHolder: androidx.compose.runtime.MutableState<TasksState>,
    context: android.content.Context,
) {
    // Clears the pending entry first; the list to delete is passed separately as entry, so
    // clearing it does not change which list is removed.
    setPendingDelete(pendingListDeleteHolder, null)
    deleteTaskList(lists, state, selectedListIdHolder, listColorHolder, scope, tasksStateHolder, context, entry)
}
