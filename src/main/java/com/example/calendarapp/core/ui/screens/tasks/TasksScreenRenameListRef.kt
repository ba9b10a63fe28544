/*
 * Wraps startRenameTaskList as a callback that takes a list entry. It passes that entry along with
 * the three state holders for the list being renamed, its title text and its colour id.
 */
package com.example.calendarapp.core.ui.screens.tasks

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

import com.example.calendarapp.core.data.TaskListEntry

internal class TasksScreenRenameListRef(
    private val listToRename: MutableState<TaskListEntry?>,
    private val renameListTitle: MutableState<TextFieldValue>,
    private val renameListColorId: MutableState<String>,
) : (TaskListEntry) -> Unit {
    override fun invoke(entry: TaskListEntry) {
        startRenameTaskList(listToRename, renameListTitle, renameListColorId, entry)
    }
}
