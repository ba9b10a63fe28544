package com.example.calendarapp.core.data

import kotlinx.serialization.Serializable

/**
 * Un item de una tarea/recordatorio (checklist).
 */
@Serializable
data class TaskItem(
    val id: String,
    val text: String,
    val isChecked: Boolean = false,
)
