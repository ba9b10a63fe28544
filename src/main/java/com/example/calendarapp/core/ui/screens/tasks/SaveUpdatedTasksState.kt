/*
 * Persists a captured TasksState through TasksPrefs as a suspend block that can be launched.
 */
package com.example.calendarapp.core.ui.screens.tasks

import android.content.Context
import com.example.calendarapp.core.data.TasksPrefs
import com.example.calendarapp.core.data.TasksState
import kotlinx.coroutines.CoroutineScope

/**
 * updatedState is fixed at construction, so later edits need a new instance.
 */
private class SaveUpdatedTasksState(
    private val context: Context,
    private val updatedState: TasksState
) : suspend CoroutineScope.() -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        TasksPrefs.setState(context, updatedState)
    }
}
