package com.example.calendarapp.widget

import com.example.calendarapp.core.data.TasksState
import com.example.calendarapp.core.data.normalizeTaskItems

/**
 * Returns a copy of this state with the given task toggled and moved to its new position,
 * or null if the list or task was not found or the task is blank.
 */
internal fun TasksState.withToggledTask(listId: String, taskId: String): TasksState? {
    var changed = false
    // Only the list whose id matches is rebuilt; any other list is returned as it is.
    val updatedLists = lists.map { entry ->
        if (entry.id != listId) {
            return@map entry
        }
        val normalized = normalizeTaskItems(entry.items)
        val index = normalized.indexOfFirst { it.id == taskId }
        if (index == -1) {
            // This non-local return leaves the whole function, so a missing task gives null
            // without changing any list.
            return null
        }
        val item = normalized[index]
        if (item.text.isBlank()) {
            return null
        }
        val wasChecked = item.isChecked
        val updatedItems = normalized.toMutableList()
        updatedItems[index] = item.copy(isChecked = !wasChecked)
        // The toggled item is taken out and put back, so its flag and position change together.
        val toggled = updatedItems.removeAt(index)
        if (wasChecked) {
            // Unchecked task goes right before the first blank item, or to the end.
            val blankIndex = updatedItems.indexOfFirst { it.text.isBlank() }
            // Example: with items [A, B, blank], an unchecked A ends up as [B, A, blank].
            val insertAt = if (blankIndex == -1) updatedItems.size else blankIndex
            updatedItems.add(insertAt, toggled)
        } else {
            // Checked task goes right after the other checked tasks.
            val checkedCount = updatedItems.count { it.isChecked }
            // The bound keeps the index valid; checked items are assumed to sit first after
            // normalizing.
            updatedItems.add(checkedCount.coerceIn(0, updatedItems.size), toggled)
        }
        changed = true
        entry.copy(items = updatedItems)
    }
    // Null when no list had the id, so callers can skip saving.
    return if (changed) copy(lists = updatedLists) else null
}
