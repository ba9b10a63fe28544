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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.example.calendarapp.core.data.TaskListEntry
import com.example.calendarapp.core.data.TasksState
import com.example.calendarapp.core.data.sanitizeTaskTabColorId
import com.example.calendarapp.core.ui.overlays.day_actions.CenteredActionCard
import com.example.calendarapp.core.ui.theme.AppChromeColors
import kotlinx.coroutines.CoroutineScope

// Content of the rename-tab dialog; confirming stores the trimmed name and the chosen colour
// on the matching list entry and resets the dialog state.
@Composable
private fun renameTabDialogContent(
    tasksState: TasksState,
    lists: List<TaskListEntry>,
    entry: TaskListEntry,
    scope: CoroutineScope,
    context: Context,
    renameEntry: MutableState<TaskListEntry?>,
    renameFieldValue: MutableState<TextFieldValue>,
    renameColorId: MutableState<String>,
    renameDialogOpen: MutableState<Boolean>,
    tasksStateHolder: MutableState<TasksState>,
    colors: AppChromeColors
) {
    val requestClose = {
        requestCloseRenameListDialog(
            renameEntry,
            renameFieldValue,
            renameColorId,
            renameDialogOpen
        )
    }
    // The trimmed name cannot be empty here, because confirm is enabled only while the field holds
    // non-blank text.
    val confirm = {
        val newName = renameFieldValue.value.text.trim()
        val updatedLists = lists.map {
            // Entries are matched by id, not by name, so only the edited tab changes and all
            // others keep their identity.
            if (it.id == entry.id) {
                // The picked colour id is sanitized before storing, so an unexpected id from the
                // picker never reaches saved state.
                it.copy(name = newName, tabColorId = sanitizeTaskTabColorId(renameColorId.value))
            } else {
                it
            }
        }
        persistTasksState(scope, tasksStateHolder, context, tasksState.copy(updatedLists))
        renameEntry.value = null
        renameFieldValue.value = TextFieldValue("")
        renameColorId.value = "sky"
    }
    // The third argument enables confirm only when the field text is not blank.
    CenteredActionCard(
        requestClose,
        confirm,
        renameFieldValue.value.text.isNotBlank()
    ) {
        Text("Редактировать вкладку", color = colors.primaryText)
        Column(
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.padding(top = 14.dp)
        ) {
            OutlinedTextField(
                value = renameFieldValue.value,
                onValueChange = { renameFieldValue.value = it },
                label = { Text("Название") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            // The picker writes its raw choice, which is sanitized only when confirming.
            TaskTabColorPicker(
                renameColorId.value
            ) { renameColorId.value = it }
        }
    }
}
