package com.example.calendarapp.core.data

import kotlinx.serialization.Serializable

/**
 * Lista de tareas/recordatorios.
 */
@Serializable
data class TaskListEntry(
    val id: String,
    val title: String,
    val colorId: String = "sky",
    val items: List<TaskItem> = listOf(createEmptyTaskItem()),
)
