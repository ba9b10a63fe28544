/*
 * Serializable task-list state whose lists default to the lists of defaultTasksState().
 */
package com.example.calendarapp.core.data

import kotlinx.serialization.Serializable

@Serializable
data class TasksState(
    val lists: List<TaskListEntry> = defaultTasksState().lists,
)
